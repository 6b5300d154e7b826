/*
 * Carrier for one decoded REST call: the channel it arrived on, method, headers, path, and the
 * query and body parameters handed to handlers. The fields are final, but the maps are stored by
 * reference as given.
 */
package dev.selviren.driver8.base.rest;

import io.netty.channel.Channel;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpMethod;

import java.util.Map;

public class RestRequest {
    public final Channel channel;
    public final HttpMethod httpMethod;
    public final HttpHeaders httpHeaders;
    public final String path;
    public final Map<String, String> queryParams;
    public final Map<String, Object> postParams;

    public RestRequest(Channel channel, HttpMethod httpMethod, HttpHeaders httpHeaders, String path, Map<String, String> queryParams, Map<String, Object> postParams) {
        this.channel = channel;
        this.httpMethod = httpMethod;
        this.httpHeaders = httpHeaders;
        this.path = path;
        this.queryParams = queryParams;
        this.postParams = postParams;
    }
}
