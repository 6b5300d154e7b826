/*
 * Carries one outgoing HTTP request as public mutable fields, which the sender reads when it
 * builds the pipeline and the message. The second constructor fills it from a WebDriver request's
 * post parameters, applying defaults and leaving sslContext null, so such requests use the
 * sender's own TLS context.
 */
package dev.selviren.driver8.http;

import dev.selviren.driver8.base.Assert;
import dev.selviren.driver8.base.rest.WebDriverRequest;

import java.util.Map;

import javax.net.ssl.SSLContext;

/**
 * An HTTP request to send out, with where to send it and how to authenticate.
 */
public class HttpOutboundRequest {

  public String method;
  public String protocol;
  public String host;
  public int port;
  public String path;
  public String query;
  public Map<String, String> headers;
  public String payload;
  public SSLContext sslContext;
  public String httpAuthentication;
  public String authUser;
  public String authPassword;
  public String authToken;
  public String authDomain;
  public String authWorkstation;
  // seconds
  public int remoteTimeout;

  public HttpOutboundRequest(String method, String protocol, String host, int port, String path, String query,
      Map<String, String> headers, String payload, SSLContext sslContext, String httpAuthentication, String authUser,
      String authPassword, String authToken, String authDomain, String authWorkstation, int remoteTimeout) {
    this.method = method;
    this.protocol = protocol;
    this.host = host;
    this.port = port;
    this.path = path;
    this.query = query;
    this.headers = headers;
    this.payload = payload;
    this.sslContext = sslContext;
    this.httpAuthentication = httpAuthentication;
    this.authUser = authUser;
    this.authPassword = authPassword;
    this.authToken = authToken;
    this.authDomain = authDomain;
    this.authWorkstation = authWorkstation;
    this.remoteTimeout = remoteTimeout;
  }

  /**
   * headers is cast unchecked, so its values are only known to be strings when they are used.
   */
  @SuppressWarnings("unchecked")
  public HttpOutboundRequest(WebDriverRequest request) {
    // Defaults are GET, http, path / and a remoteTimeout of 60 seconds; port falls back to 443
    // when protocol is https in any case, else 80, so a missing protocol gives 80. Port and
    // timeout go through String.valueOf before parsing, so 8080 and "8080" both give 8080, while
    // 8080.0 throws NumberFormatException.
    this((String) request.postParams.getOrDefault("method", "GET"),
        (String) request.postParams.getOrDefault("protocol", "http"),
        (String) request.postParams.get("host"),
        Integer.parseInt(String.valueOf(request.postParams.getOrDefault("port",
            "https".equalsIgnoreCase((String) request.postParams.get("protocol")) ? 443 : 80))),
        (String) request.postParams.getOrDefault("path", "/"),
        (String) request.postParams.get("query"),
        (Map<String, String>) request.postParams.get("headers"),
        (String) request.postParams.get("payload"),
        null,
        (String) request.postParams.get("httpAuthentication"),
        (String) request.postParams.get("authUser"),
        (String) request.postParams.get("authPassword"),
        (String) request.postParams.get("authToken"),
        (String) request.postParams.get("authDomain"),
        (String) request.postParams.get("authWorkstation"),
        Integer.parseInt(String.valueOf(request.postParams.getOrDefault("remoteTimeout", 60))));
    // Checked after delegation, once the field is set, so a missing host fails here before any
    // connect is tried.
    Assert.assertNotNull("host must be specified in the payload under the key 'host'", host);
  }
}
