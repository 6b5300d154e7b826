/*
 * Answers url-encoded form POSTs routed from HttpHandler: each call logs an error with the channel
 * id and returns a 400 response whose text body reads Not implemented.
 */
package dev.selviren.driver8.base.http;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpMethod;

import java.util.Map;

import org.tinylog.Logger;

public class HttpPostHandler {

  public static DefaultFullHttpResponse handleRequest(ChannelHandlerContext ctx,
      HttpMethod httpMethod, HttpHeaders httpHeaders, String path,
      Map<String, String> queryParams, Map<String, String> postParams) {

    Logger.error("[{}] Received a http post (url encoded) which is not implemented",
        ctx.channel().id());
    // newErrorResponse(String) gives a text/plain body with Content-Length and the CORS headers.
    return HttpResponseHelper.newErrorResponse("Not implemented");
  }
}
