package dev.selviren.driver8.base.http;

import dev.selviren.driver8.base.webdriver.managers.Session;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.FullHttpResponse;

import javax.script.ScriptException;

/**
 * Callback for handling a complete HTTP response together with its Session and channel context;
 * may throw ScriptException.
 */
public interface HttpNettyInterface {


  void processResponse(Session session, ChannelHandlerContext ctx, FullHttpResponse msg) throws ScriptException;
}
