/*
 * A RestRequest that also carries the Session resolved from the path; RestHandler builds it only
 * after the session lookup succeeds and passes it to WebDriverRequestHandler.handle.
 */
package dev.selviren.driver8.base.rest;

import dev.selviren.driver8.base.webdriver.managers.Session;

import io.netty.channel.Channel;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpMethod;

import java.util.Map;

public class WebDriverRequest extends RestRequest {
    public final Session session;

    public WebDriverRequest(Channel channel, HttpMethod httpMethod, HttpHeaders httpHeaders, String path, Map<String, String> queryParams, Map<String,Object> postParams, Session session) {
        super(channel, httpMethod, httpHeaders, path, queryParams, postParams);
        this.session = session;
    }
}
