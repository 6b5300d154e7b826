/*
 * REST handler that forwards a WebDriver request to a remote HTTP server. The request becomes an
 * HttpOutboundRequest sent on the shared worker group, and HttpForwardClientHandler is given the
 * caller's channel so the reply can be routed back to it.
 */
package dev.selviren.driver8.http.handlers;

import dev.selviren.driver8.base.bootstrap.WebDriverServer;
import dev.selviren.driver8.base.rest.RestRequestHandler;
import dev.selviren.driver8.base.rest.WebDriverRequest;
import dev.selviren.driver8.base.rest.WebDriverRequestHandler;
import dev.selviren.driver8.base.webdriver.managers.Session;
import dev.selviren.driver8.http.HttpClientSender;
import dev.selviren.driver8.http.HttpForwardClientHandler;
import dev.selviren.driver8.http.HttpOutboundRequest;

public class Http_fetch implements WebDriverRequestHandler {

  @Override
  public String getPathPattern() {
    // The route is matched after the session prefix, so it sits under a session path.
    return Session.regexpPrefix + "/pn5-http/fetch";
  }

  @Override
  public void handle(WebDriverRequest request) throws Exception {
    RestRequestHandler.logHandling(request);
    HttpClientSender.send(WebDriverServer.workerGroup, new HttpOutboundRequest(request),
        new HttpForwardClientHandler(request.channel));
  }

}
