/*
 * Handles the session path pattern: a DELETE ends the session named in the path through
 * SessionManager, which also closes its resources. It replies with an empty response, or with an
 * error when the id is unknown or the method is not DELETE.
 */
package dev.selviren.driver8.base.webdriver.handlers;

import dev.selviren.driver8.base.rest.RestHandler;
import dev.selviren.driver8.base.rest.RestRequestHandler;
import dev.selviren.driver8.base.rest.RestResponse;
import dev.selviren.driver8.base.rest.WebDriverRequest;
import dev.selviren.driver8.base.rest.WebDriverRequestHandler;
import dev.selviren.driver8.base.webdriver.managers.Session;
import dev.selviren.driver8.base.webdriver.managers.SessionManager;
import dev.selviren.driver8.base.webdriver.responses.ErrorResponse;

import io.netty.handler.codec.http.HttpMethod;

import java.util.UUID;

public class Session_delete implements WebDriverRequestHandler {

	@Override
	public String getPathPattern() {
		return Session.regexpPrefix;
	}

	@Override
	public void handle(WebDriverRequest request) throws Exception {

		RestRequestHandler.logHandling(request);

		if (request.httpMethod == HttpMethod.DELETE) {

			// The id is everything after the last slash, so for /session/<id> it is the
			// 36-character UUID string; the path must therefore end with the id.
			UUID sessionId = UUID.fromString(request.path.substring(request.path.lastIndexOf("/") + 1));
			if (SessionManager.getInstance().deleteSession(sessionId)) {
				RestHandler.sendBackWD(request.channel, new RestResponse());
			} else {
				RestHandler.sendBackWD(request.channel, new RestResponse(new ErrorResponse("Session not found")));
			}
		} else {
			RestHandler.sendBackWD(request.channel, new RestResponse(new ErrorResponse("HTTP Method was not DELETE")));
		}
	}
}
