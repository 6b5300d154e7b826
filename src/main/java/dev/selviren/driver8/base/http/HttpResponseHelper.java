/*
 * Builds Netty HTTP/1.1 full responses: plain status, OK, error and custom ones with an optional
 * UTF-8 text payload. Every builder ends in addAccessControlHeaders, so each response carries the
 * three CORS headers, taken from environment variables or set to "*". Error variants default to
 * 400 and can carry a full stack trace as the body.
 */
package dev.selviren.driver8.base.http;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;

public final class HttpResponseHelper {

  public static final String TEXT_PLAIN = "text/plain;charset=utf-8";
  public static final String URL_ENCODED = "application/x-www-form-urlencoded";
  public static final String APPLICATION_JSON = "application/json; charset=utf-8";

  public static ByteBuf buildStringContent(String content) {
    Objects.requireNonNull(content);
    // Copies the UTF-8 bytes into a new unpooled buffer; a null content throws
    // NullPointerException first.
    return Unpooled.copiedBuffer(content.getBytes(StandardCharsets.UTF_8));
  }

  public static DefaultFullHttpResponse newResponse(int code) {
    return newResponse(HttpResponseStatus.valueOf(code));
  }

  public static DefaultFullHttpResponse newOkResponse() {
    return newResponse(HttpResponseStatus.OK);
  }

  public static DefaultFullHttpResponse newErrorResponse(Throwable e) {
    StringWriter sw = new StringWriter();
    PrintWriter pw = new PrintWriter(sw);
    // The whole stack trace, including causes, becomes the plain-text body of a 400 response.
    e.printStackTrace(pw);
    return newResponse(HttpResponseStatus.BAD_REQUEST, null, sw.toString());
  }

  public static DefaultFullHttpResponse newErrorResponse(Throwable e, HttpResponseStatus status) {
    StringWriter sw = new StringWriter();
    PrintWriter pw = new PrintWriter(sw);
    e.printStackTrace(pw);
    return newResponse(status, null, sw.toString());
  }

  public static DefaultFullHttpResponse newErrorResponse(String errorMessage) {
    return newResponse(HttpResponseStatus.BAD_REQUEST, null, errorMessage);
  }

  public static DefaultFullHttpResponse newErrorResponse() {
    return newResponse(HttpResponseStatus.BAD_REQUEST, null, null);
  }

  /**
   * creates a new basic response with the given status and possible payload with the given headers.
   * if payload is null, then no payload will be returned
   * if headers is null, then the CONTENT_TYPE header will be text/plain;charset=utf-8
   * @param status the httpStatus to assign
   * @param headers the headers to assign
   * @param payload the payload to assign
   * @return a new DefaultFullHttpResponse
   */
  public static DefaultFullHttpResponse newResponse(HttpResponseStatus status,
      Map<String, String> headers, String payload) {

    DefaultFullHttpResponse httpResponse;
    // With no payload the response has an empty body and neither Content-Type nor Content-Length
    // is set here.
    if (payload == null){
      httpResponse = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, status);
    } else {
      ByteBuf byteBuf = buildStringContent(payload);
      httpResponse = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, status, byteBuf);

      HttpHeaders finalHeaders = httpResponse.headers();
      if(headers != null) {
        // Caller headers are added as given; when a map is passed, even an empty one, no default
        // Content-Type is added.
        headers.forEach(finalHeaders::add);
      } else {
        finalHeaders.add(HttpHeaderNames.CONTENT_TYPE.toString(), TEXT_PLAIN);
      }
      // Set after the caller headers, so it replaces any Content-Length they held; it counts UTF-8
      // bytes, e.g. the payload "é" gives 2.
      finalHeaders.set(HttpHeaderNames.CONTENT_LENGTH, byteBuf.readableBytes());
    }
    addAccessControlHeaders(httpResponse);
    return httpResponse;
  }

  public static DefaultFullHttpResponse newResponse(HttpResponseStatus status) {
    DefaultFullHttpResponse httpResponse = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, status);
    addAccessControlHeaders(httpResponse);
    return httpResponse;
  }

  public static void addAccessControlHeaders(
      DefaultFullHttpResponse httpResponse) {
    // Each header falls back to "*" when its variable is unset, e.g. without JAM_ALLOW_ORIGIN the
    // response gets Access-Control-Allow-Origin: *.
    addAccessControlHeaders(envVarName -> Optional.ofNullable(System.getenv(envVarName)).orElse("*"), httpResponse);
  }

  /**
   * Takes the lookup as a function, so values can come from a source other than the process
   * environment; headers are added, so a second call duplicates them.
   */
  public static void addAccessControlHeaders(Function<String,String> envGetter,
      DefaultFullHttpResponse httpResponse) {

    httpResponse.headers().add("Access-Control-Allow-Origin",
        envGetter.apply("JAM_ALLOW_ORIGIN"));
    httpResponse.headers().add("Access-Control-Allow-Methods",
        envGetter.apply("JAM_ALLOW_METHODS"));
    httpResponse.headers().add("Access-Control-Allow-Headers",
        envGetter.apply("JAM_ALLOW_HEADERS"));
  }
}
