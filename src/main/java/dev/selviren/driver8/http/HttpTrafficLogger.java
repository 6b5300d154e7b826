/*
 * Netty duplex handler that traces HTTP traffic on a channel without changing it. Inbound full
 * responses go to HttpForwardClientHandler's response logger, outbound full requests are logged
 * here, and every message, logged or not, is passed on down the pipeline. It keeps no per-channel
 * state, which is what lets it be marked sharable across pipelines.
 */
package dev.selviren.driver8.http;

import dev.selviren.driver8.util.ConsoleUtils;

import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.util.CharsetUtil;

import org.tinylog.Logger;

@ChannelHandler.Sharable
public class HttpTrafficLogger extends ChannelDuplexHandler {

  @Override
  public void channelRead(ChannelHandlerContext channelHandlerContext, Object msg) throws Exception {
    if (msg instanceof FullHttpResponse fullHttpResponse) {
      HttpForwardClientHandler.logFullHttpResponse(channelHandlerContext.channel().id().toString(), fullHttpResponse);
    }
    // Forwarding after logging keeps the message moving to the next handler; without this call the
    // response would stop here.
    super.channelRead(channelHandlerContext, msg);
  }

  @Override
  public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception {
    if (msg instanceof FullHttpRequest fullHttpRequest) {
      logOutboundRequest(ctx.channel().id().toString(), fullHttpRequest);
    }
    // The promise is passed through unchanged, so the writer still learns whether the write
    // succeeded.
    super.write(ctx, msg, promise);
  }

  private static void logOutboundRequest(String channelId, FullHttpRequest fullHttpRequest) {
    Logger.trace("[{}] === REMOTE Request === {} {} length {}", channelId, fullHttpRequest.method(),
        fullHttpRequest.uri(), fullHttpRequest.content().readableBytes()
        );
    Logger.trace("[{}] Headers:{}", channelId, ConsoleUtils.forConsole(fullHttpRequest.headers()));
    // Empty bodies skip the payload line; toString reads without moving the reader index, so the
    // request is still sent in full.
    if (fullHttpRequest.content().readableBytes() > 0) {
      Logger.trace("[{}] Payload (modified):{}", channelId,
          ConsoleUtils.forConsole(fullHttpRequest.content().toString(CharsetUtil.UTF_8))
          );

    }
  }
}
