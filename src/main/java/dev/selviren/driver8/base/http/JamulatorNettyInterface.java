package dev.selviren.driver8.base.http;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;

import javax.script.ScriptException;

/**
 * This is the contract for turning one fully aggregated HTTP request, with its headers and whole
 * body, into one response.
 */
public interface JamulatorNettyInterface {
    /**
     * Process a parsed HTTP request and generate a response.
     *
     * @param ctx the channel handler context where the request came from
     * @param request a FullHttpRequest is a parsed HTTP request with headers and body
     *
     * @return a response that netty understands
     *
     * @throws ScriptException on script errors
     */
    FullHttpResponse processRequest(ChannelHandlerContext ctx, FullHttpRequest request) throws ScriptException;
}
