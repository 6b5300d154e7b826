/*
 * Answers each aggregated HTTP request with one response and closes the connection, taking the
 * same steps as EmulatorHttpRequestHandler but calling an HttpRequestProcessor. Undecodable
 * requests get an error reply without reaching the delegate. Other requests are logged at trace
 * level and passed to the delegate. The delegate's response is sent, or a default OK for null, or
 * a 500 error for any Throwable. The instance is sharable, so one handler may serve many channels
 * at once.
 */
package dev.selviren.driver8.emulator;

import dev.selviren.driver8.base.http.HttpResponseHelper;
import dev.selviren.driver8.util.ConsoleUtils;

import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.DecoderResult;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.QueryStringDecoder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.tinylog.Logger;

@Deprecated
@ChannelHandler.Sharable
public class HttpRequestHandler extends SimpleChannelInboundHandler<FullHttpRequest> {

  private HttpRequestProcessor delegate;

  public HttpRequestHandler(HttpRequestProcessor delegate) {
    this.delegate = delegate;
  }

  @Override
  protected void channelRead0(ChannelHandlerContext ctx, FullHttpRequest msg) {
    DecoderResult decoderResult = msg.decoderResult();
    if (!decoderResult.isSuccess()) {
      ctx.writeAndFlush(HttpResponseHelper.newErrorResponse("Http decoder could not decode the message: " + decoderResult.cause())).addListener(ChannelFutureListener.CLOSE);
      Logger.trace("[{}] HTTP request could not be decoded > ignoring", ctx.channel().id());
      return;
    }

    // Decode HTTP Request
    Logger.trace("[{}] Headers:{}", ctx.channel().id(), ConsoleUtils.forConsole(msg.headers()));
    QueryStringDecoder queryStringDecoder = new QueryStringDecoder(msg.uri());
    String path = queryStringDecoder.path();
    Logger.trace("[{}] HTTP path: {}", ctx.channel().id(), path);
    Map<String, String> queryParams = new HashMap<>();
    // Only the first value of a repeated parameter is kept for the log.
    for (Map.Entry<String, List<String>> entry : queryStringDecoder.parameters().entrySet()) {
      queryParams.put(entry.getKey(), entry.getValue().get(0));
    }
    Logger.trace("[{}] HTTP method: {}", ctx.channel().id(), msg.method());
    Logger.trace("[{}] HTTP queryParams: {}", ctx.channel().id(), queryParams);

    long start = System.currentTimeMillis();

    // Process
    try {
      // The superclass releases msg once channelRead0 returns, so the delegate must retain it if
      // it keeps it.
      FullHttpResponse response = delegate.processRequest(ctx, msg);

      // Send response
      if (response != null) {
        ctx.writeAndFlush(response).addListener(ChannelFutureListener.CLOSE);
      }
      else {
        ctx.writeAndFlush(HttpResponseHelper.newOkResponse()).addListener(ChannelFutureListener.CLOSE);
      }
    }
    catch (Throwable e) {
      ctx.writeAndFlush(HttpResponseHelper.newErrorResponse(e, HttpResponseStatus.INTERNAL_SERVER_ERROR)).addListener(ChannelFutureListener.CLOSE);
    }

    // The elapsed time covers the delegate call and queuing the write, not the write completing,
    // since writeAndFlush returns before sending.
    Logger.trace("[{}] HTTP processed in: {} ms", ctx.channel().id(), System.currentTimeMillis() - start);
  }
}
