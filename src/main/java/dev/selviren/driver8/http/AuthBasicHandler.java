/*
 * Outbound handler that puts HTTP Basic credentials on every FullHttpRequest written through the
 * channel, replacing any Authorization header already present; other messages pass through
 * unchanged.
 */
package dev.selviren.driver8.http;

import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpHeaderNames;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class AuthBasicHandler extends ChannelDuplexHandler {

  private final String username;
  private final String password;

  public AuthBasicHandler(String username, String password) {
   this.username = username;
     this.password = password;
  }

  @Override
  public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception {
    // The value is Base64 of username:password in ISO-8859-1, so user u with password p gives
    // Basic dTpw; characters outside that charset become question marks.
    if (msg instanceof FullHttpRequest) {
      ((FullHttpRequest) msg).headers().set(HttpHeaderNames.AUTHORIZATION, "Basic " + Base64.getEncoder().encodeToString((username + ":" + password).getBytes(StandardCharsets.ISO_8859_1)));
    }
    super.write(ctx, msg, promise);
  }
}
