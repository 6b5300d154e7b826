/*
 * Netty duplex handler for one WebSocket channel that logs lifecycle events and incoming frames,
 * reacts to idle events, and sends strings out as binary frames. The context passed to the
 * constructor is kept so that sendMessage can write outside the pipeline callbacks, and its
 * channel id tags the trace lines. Each inbound message is consumed and released here rather than
 * passed on to later handlers.
 */
package dev.selviren.driver8.base.websockets;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.PooledByteBufAllocator;
import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.websocketx.BinaryWebSocketFrame;
import io.netty.handler.codec.http.websocketx.CloseWebSocketFrame;
import io.netty.handler.codec.http.websocketx.PingWebSocketFrame;
import io.netty.handler.codec.http.websocketx.PongWebSocketFrame;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketFrame;
import io.netty.handler.timeout.IdleState;
import io.netty.handler.timeout.IdleStateEvent;
import io.netty.util.ReferenceCountUtil;

import org.tinylog.Logger;

public class WebSocketSampleHandler extends ChannelDuplexHandler {

	private final ChannelHandlerContext channelHandlerContext;
	private final String channelId;

	public WebSocketSampleHandler(ChannelHandlerContext channelHandlerContext) {
		this.channelHandlerContext = channelHandlerContext;
		this.channelId = channelHandlerContext.channel().id().toString();
	}

	@Override
	public void userEventTriggered(ChannelHandlerContext channelHandlerContext, Object event) throws Exception {

		// The event is expected to be an IdleStateEvent. Writer idleness sends a ping to keep
		// traffic flowing, while a reader or all-idle state closes the channel.
		if (((IdleStateEvent) event).state() == IdleState.WRITER_IDLE) {
			Logger.trace("[{}] Sending ping frame after idle time detected", channelId);
			channelHandlerContext.writeAndFlush(new PingWebSocketFrame());
		} else {
			Logger.trace("[{}] Idle time detected and no answer to ping frame > closing the channel", channelId);
			channelHandlerContext.close();
		}

	}

	@Override
	public void channelActive(ChannelHandlerContext channelHandlerContext) {
		Logger.trace("[{}] Channel got active", channelId);
	}

	@Override
	public void channelInactive(ChannelHandlerContext channelHandlerContext) throws Exception {
		Logger.trace("[{}] Channel got inactive", channelId);
		// Forwarding to super lets later handlers in the pipeline see that the channel went
		// inactive.
		super.channelInactive(channelHandlerContext);
	}

	@Override
	public void handlerAdded(ChannelHandlerContext ctx) {
		Logger.trace("[{}] Handler was added", channelId);
	}

	@Override
	public void handlerRemoved(ChannelHandlerContext ctx) {
		Logger.trace("[{}] Handler was removed", channelId);
	}

	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
		// The trace line logs only the channel id; the cause with its stack is logged separately
		// at error level.
		Logger.trace("[{}] Error caught", channelId, cause.getMessage());
		Logger.error(cause);
	}

	@Override
	public void channelRead(ChannelHandlerContext channelHandlerContext, Object msg) {

		// Only WebSocket frames are inspected; other messages skip the logging but are still
		// released below.
		if (msg instanceof WebSocketFrame) {

			if (msg instanceof BinaryWebSocketFrame) {
				// read Frame
				ByteBuf inboundByteBuf = ((BinaryWebSocketFrame) msg).content();

				Logger.trace("[{}] in: {} bytes: {}", channelId, inboundByteBuf.readableBytes(), inboundByteBuf.toString());
			} else if (msg instanceof TextWebSocketFrame) {
				String text = ((TextWebSocketFrame) msg).text();
				Logger.trace("[{}] in: {}", channelId, text);
			} else if (msg instanceof PingWebSocketFrame) {
				Logger.trace("[{}] PingWebSocketFrame received", channelId);
			} else if (msg instanceof PongWebSocketFrame) {
				Logger.trace("[{}] PongWebSocketFrame received", channelId);
			} else if (msg instanceof CloseWebSocketFrame) {
				Logger.trace("[{}] CloseWebSocketFrame received: reasonText: {} | statusCode: {}", channelId,
						((CloseWebSocketFrame) msg).reasonText(), ((CloseWebSocketFrame) msg).statusCode());
			} else {
				Logger.info("[{}] Unsupported WebSocketFrame received: {}", channelId, msg.toString());
			}
		}

		// The message must be released here because it is not passed down the pipeline; without
		// this, the frame's reference-counted buffer would never be freed.
		ReferenceCountUtil.release(msg);
	}

	public void sendMessage(String message) {

		// The pooled direct buffer is sized to the encoded byte length, so a 5-character ASCII
		// string gets 5 bytes. Writing through the channel rather than this context sends the
		// frame through the whole outbound pipeline.
		ByteBuf outboundByteBuf = PooledByteBufAllocator.DEFAULT.directBuffer(message.getBytes().length);
		outboundByteBuf.writeBytes(message.getBytes());
		outboundByteBuf.resetReaderIndex();
		Logger.trace("[{}] out: {} bytes: {}", channelId, outboundByteBuf.readableBytes(), outboundByteBuf.toString());
		channelHandlerContext.channel().writeAndFlush(new BinaryWebSocketFrame(outboundByteBuf));
	}
}
