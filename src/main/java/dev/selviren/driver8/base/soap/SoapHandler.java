/*
 * Entry point for SOAP requests: logs a shortened preview of the message body with the channel id,
 * then answers with the OK response built by HttpResponseHelper.
 */
package dev.selviren.driver8.base.soap;

import dev.selviren.driver8.base.http.HttpResponseHelper;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpMethod;

import java.util.Map;

import org.tinylog.Logger;

public class SoapHandler {

	public static DefaultFullHttpResponse handleRequest(ChannelHandlerContext ctx, HttpMethod httpMethod, HttpHeaders httpHeaders,
			String path, Map<String, String> queryParams, String soapMessage) {

		// Null or empty bodies are not logged; the preview is at most 60 characters, so a
		// 200-character body logs its first 60 plus "...".
		if (soapMessage != null && soapMessage.length() > 0) {
			Logger.debug("[{}] Handling soap request: {}", ctx.channel().id(), soapMessage.substring(0, Math.min(60, soapMessage.length())) + "...");
		}

		// TODO implement handling of soap requests
		return HttpResponseHelper.newOkResponse();
	}
}
