/*
 * Handles the response that arrives on an outgoing client connection: it logs the response,
 * records it in the HttpLogManager under the log id given at construction, and, when a script
 * callback is present, queues that callback on the JamExecutor with the rule, the original server
 * context and the request. The executor is obtained before queueing and released by the listener
 * once the queued work ends, and also when this handler leaves the pipeline.
 */
package dev.selviren.driver8.jamulator.http;

import dev.selviren.driver8.jamulator.api.HttpRequest;
import dev.selviren.driver8.jamulator.api.HttpResponse;
import dev.selviren.driver8.jamulator.api.JamExecutor;
import dev.selviren.driver8.jamulator.persistance.entity.JamulatorRule;
import dev.selviren.driver8.jamulator.service.HttpLogManager;
import dev.selviren.driver8.util.ConsoleUtils;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.util.CharsetUtil;

import java.util.UUID;

import org.graalvm.polyglot.Value;
import org.tinylog.Logger;

/**
 * Holds the execution callback, the original request and context to send further responses
 */
public class JamClientHandler extends SimpleChannelInboundHandler<FullHttpResponse> {

    /**
     * Script value run with the response; when null the response is only logged and recorded.
     */
    private final Value callback;
    private final ChannelHandlerContext originalCtx;
    private final JamExecutor jamExecutor;
    private final JamulatorRule rule;
    private final HttpRequest request;
    private final HttpLogManager logManager;
    private UUID logId;
    /**
     * Name of the thread the request came from, used only in the trace message.
     */
    private final String sourceThread;

    public JamClientHandler(Value callback, ChannelHandlerContext originalCtx, JamExecutor executor, JamulatorRule rule, HttpRequest request, HttpLogManager logManager, UUID logId, String sourceThread) {
        this.callback = callback;
        this.originalCtx = originalCtx;
        this.jamExecutor = executor;
        this.request = request;
        this.rule = rule;
        this.logManager = logManager;
        this.logId = logId;
        this.sourceThread = sourceThread;
    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, FullHttpResponse fullHttpResponse) {
        Logger.trace("[{}] === CLIENT response === {} length {}", ctx.channel().id(), fullHttpResponse.status().code(), fullHttpResponse.content().readableBytes());
        Logger.trace("[{}] Headers:{}", ctx.channel().id(), ConsoleUtils.forConsole(fullHttpResponse.headers()));
        Logger.trace("[{}] Payload (modified):{}", ctx.channel().id(), ConsoleUtils.forConsole(fullHttpResponse.content().toString(CharsetUtil.UTF_8)));

        logManager.addResponse(logId, HttpResponse.fromFullHttpResponse(fullHttpResponse));

        if (callback != null) {
            long startTime = System.nanoTime();
            // The content is retained because the callback runs later on the executor, while
            // SimpleChannelInboundHandler releases the message as soon as channelRead0 returns;
            // without this the buffer could be freed before the callback reads it.
            fullHttpResponse.content().retain();
            Logger.trace("[{}] Queueing callback from thread {} to jamExecutor on thread {}", ctx.channel().id(), Thread.currentThread().getName(), sourceThread);
            String ch = ctx.channel().id().asShortText();
            // obtain here is paired with release in the listener below, which runs whether the
            // callback succeeds or fails.
            jamExecutor.obtain();
            jamExecutor.executeDelayed(this.callback, this.rule, this.originalCtx, this.request, fullHttpResponse)
                    .addListener(f -> {
                                if (!f.isSuccess()) {
                                    Logger.error("[{}] Callback execution failed after {} µs", ch, (System.nanoTime()-startTime)/1000, f.cause());
                                } else {
                                    Logger.debug("[{}] Callback executed in in {} µs", ch, (System.nanoTime()-startTime)/1000);
                                }
                                jamExecutor.release();
                            }
                    );
            // This duration covers only queueing; the execution time is logged by the listener.
            Logger.debug("[{}] Callback queued in in {} µs", ctx.channel().id(), (System.nanoTime()-startTime)/1000);
        } else {
            Logger.trace("[{}] No callback to call this time", ctx.channel().id());
        }
    }

    @Override
    public void handlerRemoved(ChannelHandlerContext ctx) {
        // Runs when the handler leaves the pipeline, including when no callback was queued.
        jamExecutor.release();
    }
}
