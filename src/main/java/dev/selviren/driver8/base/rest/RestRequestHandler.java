/*
 * Common contract for routable handlers: getPathPattern supplies the regex that RestRoute compiles
 * to match request paths.
 */
package dev.selviren.driver8.base.rest;

import org.tinylog.Logger;

public interface RestRequestHandler {

    String getPathPattern();

    static void logHandling(RestRequest request) {
        Logger.debug("[{}] Handling request: {} {}", request.channel.id(), request.httpMethod, request.path);
    }
}
