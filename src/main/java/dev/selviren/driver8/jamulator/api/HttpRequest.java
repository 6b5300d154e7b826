package dev.selviren.driver8.jamulator.api;

import dev.selviren.driver8.http.HttpOutboundRequest;
import dev.selviren.driver8.util.CollectionUtils;

import io.netty.handler.codec.http.FullHttpRequest;

import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * HTTP request model with same structure as HttpOutboundRequest but no SSL
 */
@SuppressWarnings("unused")
public class HttpRequest implements Cloneable {

  public String method;
  public String path;
  public String httpVersion;
  public Map<String, String> headers;
  public String body;

  public HttpRequest() {
  }

  public HttpRequest(String method, String path, String httpVersion, Map<String, String> headers, String body) {
    this.method = method;
    this.path = path;
    this.httpVersion = httpVersion;
    this.headers = headers;
    this.body = body;
  }

  /**
   * The headers map is shared with the outbound request, not copied; protocol becomes httpVersion.
   */
  public static HttpRequest fromHttpOutboundRequest(HttpOutboundRequest httpOutboundRequest) {
    return new HttpRequest(httpOutboundRequest.method, httpOutboundRequest.path, httpOutboundRequest.protocol,
        httpOutboundRequest.headers, httpOutboundRequest.payload
    );
  }

  /**
   * Create object based on full HTTP request
   * @param fullHttpRequest
   *          received original request
   * @return HttpRequest object to be used in javascript transformations
   */
  public static HttpRequest fromFullHttpRequest(FullHttpRequest fullHttpRequest) {
    // The body is always decoded as UTF-8, so non-text payloads are not kept byte for byte.
    return new HttpRequest(fullHttpRequest.method().name(), fullHttpRequest.uri(),
        fullHttpRequest.protocolVersion().toString(), CollectionUtils.mapOf(fullHttpRequest.headers().entries()),
        fullHttpRequest.content().toString(StandardCharsets.UTF_8)
    );
  }

  /**
   * Method for cloning a HttpRequest object
   * @return new cloned HttpRequest object
   */
  @Override
  public HttpRequest clone() {
    try {
      // Shallow copy: the clone and the original share one headers map, so header edits on either
      // show in both.
      return (HttpRequest)super.clone();
    } catch (CloneNotSupportedException e) {
      throw new AssertionError(); // cannot happen
    }
  }
}
