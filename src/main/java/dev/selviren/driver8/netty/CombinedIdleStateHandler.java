package dev.selviren.driver8.netty;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.timeout.IdleStateEvent;
import io.netty.handler.timeout.IdleStateHandler;

import org.tinylog.Logger;

/**
 * An idle state handler that closes the idle channel itself, as no handler after it reacts to the idle event.
 */
public class CombinedIdleStateHandler extends IdleStateHandler {

  public CombinedIdleStateHandler(int readerIdleTimeSeconds, int writerIdleTimeSeconds, int allIdleTimeSeconds) {
    super(readerIdleTimeSeconds, writerIdleTimeSeconds, allIdleTimeSeconds);
  }

  @Override
  protected void channelIdle(ChannelHandlerContext ctx, IdleStateEvent evt) {
    Logger.debug("[{}] Channel idle ({}) > closing it", ctx.channel().id(), evt.state());
    ctx.close();
  }
}
