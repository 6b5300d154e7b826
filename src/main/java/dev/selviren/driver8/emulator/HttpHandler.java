/*
 * Waits for the first HTTP request on a channel and sets up aggregation and the wrapped request
 * handler behind itself. It then passes that first message on and removes itself, so later parts
 * of the request go straight to the aggregator. Anything that is not an HttpRequest is logged,
 * released here and goes no further.
 */
package dev.selviren.driver8.emulator;

import dev.selviren.driver8.base.bootstrap.WebDriverServer;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.util.ReferenceCountUtil;

import org.tinylog.Logger;

@Deprecated
@ChannelHandler.Sharable
public class HttpHandler extends ChannelInboundHandlerAdapter {

  private SimpleChannelInboundHandler<FullHttpRequest> handler;

  public HttpHandler(SimpleChannelInboundHandler<FullHttpRequest> handler) {
    this.handler = handler;
  }

  public void channelRead(ChannelHandlerContext ctx, Object msg) {
    Channel channel = ctx.channel();
    if (msg instanceof HttpRequest httpRequest) {
      // The check stops a second aggregator and handler from being added when the pipeline already
      // has one; the wrapped handler runs on WebDriverServer.businessLogicGroup rather than the
      // I/O thread.
      if (ctx.pipeline().get(HttpObjectAggregator.class) == null) {
        ctx.pipeline().addLast("HttpAggregator", new HttpObjectAggregator(5_000_000));
        ctx.pipeline().addLast(WebDriverServer.businessLogicGroup, "HttpPureHandler", handler);
      }
      ctx.fireChannelRead(httpRequest);
      ctx.pipeline().remove(this);
    }
    else {
      Logger.trace("[{}] Not a HTTP request", channel.id());
      Logger.trace("[{}] Message: {}", channel.id(), msg.toString());
      ReferenceCountUtil.release(msg);
    }
  }

}
