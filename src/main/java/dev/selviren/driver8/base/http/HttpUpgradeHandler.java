package dev.selviren.driver8.base.http;

import dev.selviren.driver8.base.Utils;
import dev.selviren.driver8.base.websockets.WebSocketSampleHandler;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.EventLoopGroup;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.websocketx.WebSocketFrameAggregator;
import io.netty.handler.codec.http.websocketx.WebSocketServerHandshaker;
import io.netty.handler.codec.http.websocketx.WebSocketServerHandshakerFactory;
import io.netty.util.ReferenceCountUtil;
import io.netty.util.concurrent.EventExecutorGroup;

import org.tinylog.Logger;

/**
 * <p>The handler that receives the first HTTP request of a channel.</p>
 * <p>If the request is a WebSocket upgrade request, we send back the handshake and add the WebSocket specific
 * elements to the pipeline: the frame aggregator on the worker group and the {@link WebSocketSampleHandler}
 * on the business logic group.</p>
 * <p>Otherwise, the pure HTTP handler is added on the business logic group and the request is passed on to it.
 * In both cases, this handler removes itself from the pipeline, it will no longer be used.</p>
 */
@ChannelHandler.Sharable
public class HttpUpgradeHandler extends ChannelInboundHandlerAdapter {

    private final EventLoopGroup workerGroup;
    private final EventExecutorGroup businessLogicGroup;
    /**
     * This single HttpHandler instance is added to the pipeline of every pure HTTP channel, so all
     * of those channels share it.
     */
    HttpHandler httpHandler = new HttpHandler();

    public HttpUpgradeHandler(EventLoopGroup workerGroup, EventExecutorGroup businessLogicGroup) {
        this.workerGroup = workerGroup;
        this.businessLogicGroup = businessLogicGroup;
    }

    @Override
    public void channelRegistered(ChannelHandlerContext ctx) throws Exception {
        ctx.fireChannelRegistered();
    }


    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
        // any user event (e.g. idle) closes the channel
        ctx.close();
    }

    static String[] knownErrors = {
            "Connection reset by peer"
    };

    /**
     * The channel is neither closed nor the exception passed on here. A failure while processing
     * is logged with the original cause, so this method never throws.
     */
    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        try {
            Utils.processExceptionCaught(cause, knownErrors);
        } catch (Exception e) {
            Logger.error("Exception caught but its processing caused another exception");
            Logger.error(e);
            Logger.error(cause);
        }
    }

    public void channelRead(ChannelHandlerContext ctx, Object msg) {
        Channel channel = ctx.channel();
        if (msg instanceof HttpRequest) {
            HttpRequest httpRequest = (HttpRequest) msg;
            HttpHeaders headers = httpRequest.headers();
            if ("WebSocket".equalsIgnoreCase(headers.get(HttpHeaderNames.UPGRADE))) {
                // Handshake
                if (handleWebSocketHandshake(ctx, httpRequest)) {
                    Logger.trace("[{}] WS Handshake successful > setting up pipeline for WS", channel.id());

                    // add the WebSocket specific ones
                    ctx.pipeline().addLast(workerGroup, "WsAggregator", new WebSocketFrameAggregator(16777216));
                    ctx.pipeline().addLast(businessLogicGroup, "WebSocketHandler", new WebSocketSampleHandler(ctx));
                }
            } else {
                ctx.pipeline().addLast(businessLogicGroup, "HttpPureHandler", httpHandler);
                Logger.trace("[{}] Not a WS Upgrade request > setting up pipeline for pure HTTP", channel.id());
                // The request is passed on only after HttpPureHandler has been added, so that
                // handler is the one that receives it.
                ctx.fireChannelRead(httpRequest);

            }
            // This runs whether the handshake succeeds or fails. After it, later messages on the
            // channel go straight to the handlers added above.
            ctx.pipeline().remove(this);
        } else {
            Logger.trace("[{}] Not a HTTP request", channel.id());
            Logger.trace("[{}] Message: {}", channel.id(), msg.toString());
            // A message that is not an HTTP request is not passed on, so it is released here to
            // keep reference-counted buffers from leaking.
            ReferenceCountUtil.release(msg);
        }
    }

    private boolean handleWebSocketHandshake(ChannelHandlerContext ctx, HttpRequest req) {
        // No subprotocols are offered, extensions are allowed, and frame payloads are limited to
        // 16 MiB.
        WebSocketServerHandshakerFactory wsFactory =
                new WebSocketServerHandshakerFactory(getWebSocketURL(req), null, true, 16777216);
        WebSocketServerHandshaker handShaker = wsFactory.newHandshaker(req);
        // A null handshaker means the client's WebSocket version is unsupported. The client gets
        // the unsupported-version response and no WebSocket handlers are added.
        if (handShaker == null) {
            WebSocketServerHandshakerFactory.sendUnsupportedVersionResponse(ctx.channel());
            return false;
        } else {
            handShaker.handshake(ctx.channel(), req);
        }
        return true;
    }

    private String getWebSocketURL(HttpRequest req) {
        // The scheme is always "ws". A missing Host header is concatenated as the text "null".
        return "ws://" + req.headers().get("Host") + req.uri();
    }
}
