package dev.selviren.driver8.http;

import dev.selviren.driver8.base.rest.RestHandler;
import dev.selviren.driver8.base.rest.RestResponse;
import dev.selviren.driver8.base.webdriver.responses.ErrorResponse;
import dev.selviren.driver8.http.responses.HttpFetchResponse;
import dev.selviren.driver8.util.ConsoleUtils;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.ssl.SslCloseCompletionEvent;
import io.netty.util.CharsetUtil;

import org.tinylog.Logger;

/**
 * Sends the remote answer, or the failure to get one, back to the waiting WebDriver caller.
 */
public class HttpForwardClientHandler extends SimpleChannelInboundHandler<FullHttpResponse> {

  private final Channel webDriverChannel;
  private boolean answered;

  public HttpForwardClientHandler(Channel webDriverChannel) {
    this.webDriverChannel = webDriverChannel;
  }

  @Override
  protected void channelRead0(ChannelHandlerContext ctx, FullHttpResponse fullHttpResponse) {
    answered = true;
    RestHandler.sendBackWD(webDriverChannel, new RestResponse(new HttpFetchResponse(fullHttpResponse)));
    ctx.close();
  }

  @Override
  public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
    // the codec reports a missing response whenever the channel closes before a counted answer (a close-delimited
    // answer, or after an error): the caller has had its answer then
    if (answered) {
      return;
    }
    answered = true;
    Logger.warn("[{}] HTTP fetch failed: {}", ctx.channel().id(), cause.toString());
    RestHandler.sendBackWD(webDriverChannel,
        new RestResponse(HttpResponseStatus.BAD_REQUEST, new ErrorResponse("HTTP fetch failed: " + cause)));
    ctx.close();
  }

  @Override
  public void userEventTriggered(ChannelHandlerContext ctx, Object event) {
    // a TLS close_notify ends a close-delimited answer: closing the channel hands the aggregated answer on
    if (event instanceof SslCloseCompletionEvent) {
      ctx.close();
    }
  }

  public static void logFullHttpResponse(String channelId, FullHttpResponse fullHttpResponse) {
    Logger.debug("[{}] === Response === status {} length {}", channelId, fullHttpResponse.status().code(),
        fullHttpResponse.content().readableBytes()
        );
    Logger.trace("[{}] Headers:{}", channelId, ConsoleUtils.forConsole(fullHttpResponse.headers()));
    if (fullHttpResponse.content().readableBytes() > 0) {
      Logger.trace("[{}] Payload (modified):{}", channelId,
          ConsoleUtils.forConsole(fullHttpResponse.content().toString(CharsetUtil.UTF_8))
          );
    }
  }
}
