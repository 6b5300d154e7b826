/*
 * Turns an aggregated request into the response HttpRequestHandler sends; returning null makes
 * that handler send a default OK.
 */
package dev.selviren.driver8.emulator;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;

@Deprecated
@FunctionalInterface
public interface HttpRequestProcessor {

  FullHttpResponse processRequest(ChannelHandlerContext ctx, FullHttpRequest request);

}
