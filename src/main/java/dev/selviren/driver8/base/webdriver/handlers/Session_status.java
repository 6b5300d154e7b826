/*
 * Answers the /status path: a GET returns a status body with ready true and message "ready", and
 * any other method returns an error response naming the expected method.
 */
package dev.selviren.driver8.base.webdriver.handlers;

import dev.selviren.driver8.base.rest.RestHandler;
import dev.selviren.driver8.base.rest.RestRequest;
import dev.selviren.driver8.base.rest.RestRequestHandler;
import dev.selviren.driver8.base.rest.RestResponse;
import dev.selviren.driver8.base.rest.SimpleRestRequestHandler;
import dev.selviren.driver8.base.webdriver.responses.ErrorResponse;
import dev.selviren.driver8.base.webdriver.responses.StatusResponse;

import io.netty.handler.codec.http.HttpMethod;

public class Session_status implements SimpleRestRequestHandler {

	@Override
	public String getPathPattern() {
		return "/status";
	}

	@Override
	public void handle(RestRequest request) throws Exception {

		// The request is logged before the method check, so rejected calls are logged too.
		RestRequestHandler.logHandling(request);

		if (request.httpMethod == HttpMethod.GET) {
			RestHandler.sendBack(request.channel, new RestResponse(new StatusResponse()));
		} else {
			RestHandler.sendBack(request.channel, new RestResponse(new ErrorResponse("HTTP Method was not GET")));
		}
	}
}
