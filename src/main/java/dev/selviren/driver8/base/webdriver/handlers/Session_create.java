/*
 * Handles the /session path: a POST passes its parsed body parameters to SessionManager, which
 * creates a session and returns it; any other method gets an error response.
 */
package dev.selviren.driver8.base.webdriver.handlers;

import dev.selviren.driver8.base.rest.RestHandler;
import dev.selviren.driver8.base.rest.RestRequest;
import dev.selviren.driver8.base.rest.RestRequestHandler;
import dev.selviren.driver8.base.rest.RestResponse;
import dev.selviren.driver8.base.rest.SimpleRestRequestHandler;
import dev.selviren.driver8.base.webdriver.managers.SessionManager;
import dev.selviren.driver8.base.webdriver.responses.ErrorResponse;

import io.netty.handler.codec.http.HttpMethod;

public class Session_create implements SimpleRestRequestHandler {

	@Override
	public String getPathPattern() {
		return "/session";
	}

	@Override
	public void handle(RestRequest request) throws Exception {

		RestRequestHandler.logHandling(request);

		// The POST parameters go to createSession unchanged, and createSession picks the
		// capabilities out of them.
		if (request.httpMethod == HttpMethod.POST) {
			RestHandler.sendBack(request.channel,
					new RestResponse(SessionManager.getInstance().createSession(request.postParams)));
		} else {
			RestHandler.sendBack(request.channel, new RestResponse(new ErrorResponse("HTTP Method was not POST")));
		}
	}
}
