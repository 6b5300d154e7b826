/*
 * Netty inbound handler for the emulator's HTTP server: each aggregated request is checked for
 * decode errors, logged, and passed to Jamulator.processRequest. A non-null result gets Date and
 * Content-Length headers and is written back, a null result leaves the client waiting, and any
 * Throwable becomes a 500 and closes the connection. One instance serves all channels, so it keeps
 * no per-connection state. The static reply methods and listeners set the Connection header and
 * decide whether the channel stays open after the write.
 */
package dev.selviren.driver8.jamulator.http;

import dev.selviren.driver8.base.http.HttpResponseHelper;
import dev.selviren.driver8.jamulator.engine.Jamulator;
import dev.selviren.driver8.util.ConsoleUtils;

import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.DateFormatter;
import io.netty.handler.codec.DecoderResult;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaderValues;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpUtil;
import io.netty.util.CharsetUtil;

import java.util.Date;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.tinylog.Logger;

/**
 * Sharable lets the single instance be added to every channel pipeline; Netty refuses to add an
 * unannotated handler instance more than once.
 */
@ChannelHandler.Sharable
public class JamRequestHandler extends SimpleChannelInboundHandler<FullHttpRequest> {

    private final Jamulator jamulator;

    /**
     * Created eagerly when the class loads, tying the handler to the Jamulator singleton.
     */
    private static final JamRequestHandler instance = new JamRequestHandler(Jamulator.getInstance());

    private JamRequestHandler (Jamulator jamulator) {
        this.jamulator = jamulator;
    }

    public static JamRequestHandler getInstance() {
        return instance;
    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, FullHttpRequest msg) {
        Logger.trace("[{}] HTTP request received", ctx.channel().id());
        final DecoderResult decoderResult = msg.decoderResult();
        // A request the codec could not parse gets an error response and the connection is closed,
        // without reaching the Jamulator.
        if (!decoderResult.isSuccess()) {
            ctx.writeAndFlush(HttpResponseHelper.newErrorResponse("Http decoder could not decode the message: " + decoderResult.cause())).addListener(ChannelFutureListener.CLOSE);
            Logger.warn("[{}] HTTP request could not be decoded > ignoring", ctx.channel().id());
            return;
        }

        Logger.debug("[{}] === Request === {} {} length {}", ctx.channel().id(), msg.method(), msg.uri(), msg.content().readableBytes());
        Logger.debug("[{}] Headers:{}", ctx.channel().id(), ConsoleUtils.forConsole(msg.headers()));
        Logger.trace("[{}] Payload (modified):{}", ctx.channel().id(), ConsoleUtils.forConsole(msg.content().toString(CharsetUtil.UTF_8)));

        final long start = System.nanoTime();
        try {

            FullHttpResponse response = jamulator.processRequest(ctx, msg);
            // A null response means nothing is written now; the channel stays open, so a later
            // reply(ctx, response) call can still answer on it.
            if (response != null) {
                response.headers().set(HttpHeaderNames.DATE, DateFormatter.format(new Date()));
                // Set from the readable byte count right before writing, overriding any value
                // processRequest may have put there.
                response.headers().set(HttpHeaderNames.CONTENT_LENGTH, response.content().readableBytes());

                Logger.trace("[{}] Response for uri {}", ctx.channel().id(), msg.uri());
                // Keep-alive follows the request: HTTP/1.1 without "Connection: close" keeps the
                // channel, HTTP/1.0 needs an explicit keep-alive header.
                reply(ctx, response, HttpUtil.isKeepAlive(msg));
            } else {
                Logger.trace("[{}] Response is null, not sending anything back to client yet", ctx.channel().id());
            }

        } catch (Throwable e) {
            // Catching Throwable covers errors as well, so failures in processRequest never reach
            // exceptionCaught; the channel closes after the 500 is written.
            ctx.writeAndFlush(HttpResponseHelper.newErrorResponse(e, HttpResponseStatus.INTERNAL_SERVER_ERROR)).addListener(ChannelFutureListener.CLOSE);
            Logger.error("[{}] Returning a 500 Internal server error to client, reason is following exception:\n{}", ctx.channel().id(), ExceptionUtils.getStackTrace(e));
        }
        // Also logged on the error path; for a null response it measures only the synchronous
        // part.
        Logger.debug("[{}] HTTP processed in: {} µs", ctx.channel().id(), (System.nanoTime()-start)/1000);
    }

    /**
     * Convenience overload that always closes the connection after writing.
     */
    public static void reply(ChannelHandlerContext ctx, FullHttpResponse response) {
        reply(ctx, response, false);
    }

    public static void reply(ChannelHandlerContext ctx, FullHttpResponse response, boolean keepAlive) {
        // A null response is ignored without logging.
        if (response != null) {
            Logger.debug("[{}] === Response === {} length {}", ctx.channel().id(), response.status(), response.content().readableBytes());
            Logger.debug("[{}] Headers:{}", ctx.channel().id(), ConsoleUtils.forConsole(response.headers()));
            Logger.trace("[{}] Payload (modified):{}", ctx.channel().id(), ConsoleUtils.forConsole(response.content().toString(CharsetUtil.UTF_8)));

            if (keepAlive) {
                response.headers().set(HttpHeaderNames.CONNECTION, HttpHeaderValues.KEEP_ALIVE);
                ctx.writeAndFlush(response).addListener(REPLY_FUTURE_KEEP_LISTENER);
            } else {
                response.headers().set(HttpHeaderNames.CONNECTION, HttpHeaderValues.CLOSE);
                ctx.writeAndFlush(response).addListener(REPLY_FUTURE_CLOSE_LISTENER);
            }
        }
    }

    /**
     * Closes the channel in every outcome, after logging whether the write succeeded, failed or
     * was cancelled.
     */
    public static final ChannelFutureListener REPLY_FUTURE_CLOSE_LISTENER = future -> {
        if (!future.isDone()) {
            Logger.error("[{}] Closing channel when future is not done... should never happen", future.channel().id());
        } else if (future.isCancelled()) {
            Logger.warn("[{}] Closing channel after operation was cancelled", future.channel().id());
        } else if (!future.isSuccess()) {
            Logger.error("[{}] Closing channel after channel response write issue, cause: {}", future.channel().id(), future.cause().getMessage());
            future.cause().printStackTrace();
        } else {
            Logger.trace("[{}] Closing channel after channel response write success ", future.channel().id());
        }
        future.channel().close();
    };

    /**
     * Closes only when the write failed or the future is not done; a cancelled write is logged but
     * the channel stays open.
     */
    public static final ChannelFutureListener REPLY_FUTURE_KEEP_LISTENER = future -> {
        if (!future.isDone()) {
            Logger.error("[{}] Closing channel when future is not done... should never happen", future.channel().id());
            future.channel().close();
        } else if (future.isCancelled()) {
            Logger.warn("[{}] Closing channel after operation was cancelled despite KeepAlive", future.channel().id());
        } else if (!future.isSuccess()) {
            Logger.error("[{}] Closing channel after channel response write issue despite Keep-Alive, cause: {}", future.channel().id(), future.cause().getMessage());
            future.cause().printStackTrace();
            future.channel().close();
        } else {
            Logger.trace("[{}] Write success, keeping channel open", future.channel().id());
        }
    };

    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
        Logger.error("[{}] Unexpected user event triggered with event: {}", ctx.channel().id(), evt);
        // Forwarded to the next handler after logging.
        super.userEventTriggered(ctx, evt);
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        Logger.error("[{}] Unexpected error: {}", ctx.channel().id(), cause);
        // Forwarded after logging; the default implementation passes it on to the next handler.
        super.exceptionCaught(ctx, cause);
    }

    @Override
    public void channelUnregistered(ChannelHandlerContext ctx) throws Exception {
        Logger.trace("[{}] Channel unregistered", ctx.channel().id());
        super.channelUnregistered(ctx);
    }
}
