/*
 * Mutable holder of a response's status code, header map and body text, convertible from a Netty
 * full response.
 */
package dev.selviren.driver8.jamulator.api;

import dev.selviren.driver8.util.CollectionUtils;

import io.netty.handler.codec.http.FullHttpResponse;

import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * HTTP response model, the counterpart of {@link HttpRequest}
 */
@SuppressWarnings("unused")
public class HttpResponse implements Cloneable {

  public int status;
  public Map<String, String> headers;
  public String body;

  public HttpResponse() {
  }

  public HttpResponse(int status, Map<String, String> headers, String body) {
    this.status = status;
    this.headers = headers;
    this.body = body;
  }

  public static HttpResponse fromFullHttpResponse(FullHttpResponse fullHttpResponse) {
    // The body is decoded as UTF-8 whatever charset the headers declare.
    return new HttpResponse(fullHttpResponse.status().code(), CollectionUtils.mapOf(fullHttpResponse.headers().entries()),
        fullHttpResponse.content().toString(StandardCharsets.UTF_8)
    );
  }

  @Override
  public HttpResponse clone() {
    try {
      // Object.clone copies fields shallowly, so the clone shares the same headers map as the
      // original.
      return (HttpResponse) super.clone();
    } catch (CloneNotSupportedException e) {
      throw new AssertionError(); // cannot happen
    }
  }
}
