/*
 * Mutable status and payload pair that handlers build and RestHandler serializes; the no-argument
 * form yields 200 OK with no body.
 */
package dev.selviren.driver8.base.rest;

import io.netty.handler.codec.http.HttpResponseStatus;

public class RestResponse {
    public HttpResponseStatus status;
    public Object payload;

    public RestResponse(HttpResponseStatus status, Object payload) {
        this.status = status;
        this.payload = payload;
    }

    public RestResponse(Object payload) {
        this(HttpResponseStatus.OK, payload);
    }

    public RestResponse() {
        this(null);
    }
}
