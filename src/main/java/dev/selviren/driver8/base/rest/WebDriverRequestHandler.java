package dev.selviren.driver8.base.rest;

/**
 * This is only invoked after the session id in the path has resolved to an existing session.
 */
public interface WebDriverRequestHandler extends RestRequestHandler {

    /**
     * <p>Handle the HTTP Request within a webdriver session. This is where the HTTP response is generated.</p>
     *
     * @param request the request object, including the webdriver session
     *
     * @throws Exception default
     */
    void handle(WebDriverRequest request) throws Exception;

}
