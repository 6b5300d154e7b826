/*
 * Dispatches a decoded REST call to the handler whose path pattern matches, then turns any failure
 * into a RestResponse and writes it to the channel. Handlers implementing WebDriverRequestHandler
 * are only invoked once the session id taken from the path resolves to a known Session, while all
 * others receive a plain RestRequest. When a handler returns normally nothing is written here, so
 * writing the reply is left to the handler, for instance through sendBack or sendBackWD. Both send
 * methods end in HttpHandler.sendBack.
 */
package dev.selviren.driver8.base.rest;

import com.fasterxml.jackson.core.JacksonException;

import dev.selviren.driver8.base.Utils;
import dev.selviren.driver8.base.http.HttpHandler;
import dev.selviren.driver8.base.http.HttpResponseHelper;
import dev.selviren.driver8.base.webdriver.managers.Session;
import dev.selviren.driver8.base.webdriver.managers.SessionManager;
import dev.selviren.driver8.base.webdriver.responses.ErrorResponse;

import io.netty.channel.Channel;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpResponseStatus;

import java.util.HashMap;
import java.util.Map;

import org.tinylog.Logger;

public class RestHandler {

    public static void handleRequest(
            Channel channel, HttpMethod httpMethod, HttpHeaders httpHeaders, String path,
            Map<String, String> queryParams, Map<String, Object> postParams) {

        // The lookup scans registered routes in order and yields null when no pattern matches the
        // whole path.
        RestRequestHandler restRequestHandler = RestRouter.getInstance().targetFor(path);

        // With no route, a plain error response is written directly, skipping RestResponse
        // serialization, and the method returns.
        if (restRequestHandler == null) {
            Logger.debug("[{}] Could not find any route for path: {}", channel.id(), path);
            HttpHandler.sendBack(
                    channel,
                    HttpResponseHelper.newErrorResponse("No handler found matching path: " + path)
            );
            return;
        }

        // Stays null unless a failure is detected below; only a non-null value at the end makes
        // this method send a reply.
        RestResponse response = null;
        if (restRequestHandler instanceof WebDriverRequestHandler) {
            WebDriverRequestHandler webDriverRequestHandler = (WebDriverRequestHandler) restRequestHandler;

            // Two separate checks give distinct statuses: a path without a session id yields 400,
            // and an id with no known session yields 404.
            String sessionId = SessionManager.getInstance().sessionIdFromPath(path);
            if (sessionId == null) {
                Logger.warn("[{}] Session id not found in path {}, will not route to {}", channel.id(), path, restRequestHandler.getClass().getSimpleName());
                response = new RestResponse(HttpResponseStatus.BAD_REQUEST, new ErrorResponse("session id not found in path"));
            } else {
                Session session = SessionManager.getInstance().get(sessionId);
                if (session == null) {
                    Logger.warn("[{}] Session id {} not found, will not route to {}", channel.id(), sessionId, restRequestHandler.getClass().getSimpleName());
                    response = new RestResponse(HttpResponseStatus.NOT_FOUND, new ErrorResponse("session not found: " + sessionId));
                } else {
                    Logger.trace("[{}] Routing to: {}", channel.id(), restRequestHandler.getClass().getSimpleName());
                    try {
                        // The request carries the resolved Session, so the handler need not repeat
                        // the lookup.
                        webDriverRequestHandler.handle(new WebDriverRequest(channel, httpMethod, httpHeaders, path, queryParams, postParams, session));
                    } catch (Exception e) {
                        Logger.error(e, "[{}] Error thrown {}", channel.id(), e.getMessage());
                        // Any exception from the handler becomes a 400 whose ErrorResponse wraps
                        // the exception.
                        response = new RestResponse(HttpResponseStatus.BAD_REQUEST, new ErrorResponse("Driver internal error", e));
                    }
                }
            }

            if (response != null) {
                // WebDriver errors go through sendBackWD so the ErrorResponse is pretty-printed
                // first.
                sendBackWD(channel, response);
            }

        } else {
            // Every route handler that is not a WebDriverRequestHandler reaches this cast.
            SimpleRestRequestHandler simpleRestRequestHandler = (SimpleRestRequestHandler) restRequestHandler;
            Logger.debug("[{}] Routing to: {}", channel.id(), simpleRestRequestHandler.getClass().getSimpleName());
            try {
                simpleRestRequestHandler.handle(new RestRequest(channel, httpMethod, httpHeaders, path, queryParams, postParams));
            } catch (Exception e) {
                Logger.error("[{}] Error thrown {}", channel.id(), e.getMessage());
                // Unlike the WebDriver branch, the payload here is a plain string with the full
                // stack trace appended.
                response = new RestResponse(HttpResponseStatus.BAD_REQUEST, "Internal error: " + Utils.stackTraceToString(e));
            }

            if (response != null) {
                sendBack(channel, response);
            }
        }
    }


    /**
     * Replaces the payload of the given response in place with its pretty JSON string, then
     * delegates to sendBack; if serialization throws, the original object is kept and sendBack
     * serializes it again. A null payload passes through untouched and gives a status-only reply.
     */
    @SuppressWarnings("DuplicatedCode")
    public static void sendBackWD(Channel channel, RestResponse response) {
        String payloadType = response.payload != null ? response.payload.getClass().getSimpleName() : "null";
        Logger.debug("[{}] Operation result has status code {} and original payload type {}", channel.id(), response.status.code(), payloadType);
        if (response.payload != null) {
            try {
                response.payload = Utils.toPrettyJsonString(response.payload);
            } catch (JacksonException e) {
                Logger.error(e, "Error prettyfying the response object, leaving as is");
            }
        }

        sendBack(channel, response);
    }

    /**
     * <p>The method that sends back response payloads to the caller. It decodes the payload into http specific;
     * then, it calls a reliable sending method to the caller.</p>
     * <p>It is a wrapper for {@link HttpHandler#sendBack(Channel, DefaultFullHttpResponse)} that composes the {@link DefaultFullHttpResponse}.</p>
     */
    @SuppressWarnings("DuplicatedCode")
    public static void sendBack(Channel channel, RestResponse response) {
        // Three cases: no payload gives a status-only response, a payload whose string form is
        // already valid JSON is sent verbatim, and anything else is serialized to pretty JSON. If
        // that serialization throws, an error response is built from the exception alone, so
        // response.status is not carried over.
        DefaultFullHttpResponse fullHttpResponse;
        String payloadType = response.payload != null ? response.payload.getClass().getSimpleName() : "null";
        Logger.debug("[{}] Operation result has status code {} and payload type {}", channel.id(), response.status.code(), payloadType);
        if (response.payload == null) {
            fullHttpResponse = HttpResponseHelper.newResponse(response.status);
        } else {
            // Is the payload already a valid JSON string?
            if (Utils.isValidJsonString(response.payload.toString())) {
                // yes => send it as is
                String payload = response.payload.toString();
                // The JSON content type from prepareHeaders is added only when there is a body;
                // the payload-less branch adds no headers here.
                fullHttpResponse = HttpResponseHelper.newResponse(response.status, prepareHeaders(), payload);
            } else {
                try {
                    String payload = Utils.toPrettyJsonString(response.payload);
                    fullHttpResponse = HttpResponseHelper.newResponse(response.status, prepareHeaders(), payload);
                } catch (JacksonException e) {
                    fullHttpResponse = HttpResponseHelper.newErrorResponse(e);
                }
            }

        }

        HttpHandler.sendBack(channel, fullHttpResponse);
    }

    /**
     * <p>Prepare the headers of the http response.</p>
     * <p>Here we should put everything that needs to be mandatorily added to the response whatever the endpoint.</p>
     */
    private static Map<String, String> prepareHeaders() {
        // A fresh map per call, so adding entries to one response never affects another.
        Map<String, String> headers = new HashMap<>();

        headers.put(HttpHeaderNames.CONTENT_TYPE.toString(), HttpResponseHelper.APPLICATION_JSON);

        return headers;
    }
}
