/*
 * Pairs a compiled path regex with the handler that serves it; exactly one of the two handler
 * fields is set, depending on which constructor ran, and getMethodHandler returns whichever one
 * that is.
 */
package dev.selviren.driver8.base.rest;

import java.util.regex.Pattern;

public class RestRoute {
    private final Pattern pattern;
    private final RestRequestHandler restRequestHandler;
    private final WebDriverRequestHandler webDriverRequestHandler;

    /**
     * The pattern is compiled once here, so an invalid regex throws at registration rather than on
     * each request.
     */
    public RestRoute(RestRequestHandler restRequestHandler) {
        pattern = Pattern.compile(restRequestHandler.getPathPattern());
        this.restRequestHandler = restRequestHandler;
        this.webDriverRequestHandler = null;
    }

    public RestRoute(WebDriverRequestHandler webDriverRequestHandler) {
        pattern = Pattern.compile(webDriverRequestHandler.getPathPattern());
        this.webDriverRequestHandler = webDriverRequestHandler;
        this.restRequestHandler = null;
    }

    public Pattern getPattern() {
        return pattern;
    }

    public RestRequestHandler getMethodHandler() {
        return restRequestHandler != null ? restRequestHandler : webDriverRequestHandler;
    }
}
