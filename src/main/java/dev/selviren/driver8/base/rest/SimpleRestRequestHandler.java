package dev.selviren.driver8.base.rest;

/**
 * These handlers run without a session. Exceptions they throw become a 400 response carrying the
 * stack trace.
 */
public interface SimpleRestRequestHandler extends RestRequestHandler {

    /**
     * <p>Handle the HTTP Request. This is where the HTTP response is generated.</p>
     *
     * @param request the request object
     *
     * @throws Exception default
     */
    void handle(RestRequest request) throws Exception;

}
