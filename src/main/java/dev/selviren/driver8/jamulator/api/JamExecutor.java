/*
 * Runs JavaScript for rules and requests in one GraalVM context where a JamContext is bound as the
 * global `jam`. Every evaluation or callback goes through three steps: prepareForEval sets up
 * jamContext and loads the rule's serialized globals into jam.ruleGlobals, then the script runs,
 * then cleanAndReadAfterEval writes jam.ruleGlobals back to the rule. When a rule is given, its
 * lock spans all three steps. Scheduled callbacks and outbound sends hold references through
 * obtain and release, and the context closes when the count reaches zero.
 */
package dev.selviren.driver8.jamulator.api;

import dev.selviren.driver8.base.Utils;
import dev.selviren.driver8.base.bootstrap.WebDriverServer;
import dev.selviren.driver8.http.HttpClientSender;
import dev.selviren.driver8.http.HttpOutboundRequest;
import dev.selviren.driver8.jamulator.api.utils.FunctionSerializationUtils;
import dev.selviren.driver8.jamulator.engine.SerializationJs;
import dev.selviren.driver8.jamulator.http.JamClientHandler;
import dev.selviren.driver8.jamulator.http.JamRequestHandler;
import dev.selviren.driver8.jamulator.persistance.entity.JamulatorRule;
import dev.selviren.driver8.jamulator.service.GlobalContextService;
import dev.selviren.driver8.jamulator.service.HttpLogManager;
import dev.selviren.driver8.jamulator.service.RuleService;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.util.concurrent.Future;

import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nullable;

import org.graalvm.polyglot.Context;
import org.graalvm.polyglot.HostAccess;
import org.graalvm.polyglot.Value;
import org.tinylog.Logger;

public class JamExecutor {

    /**
     * Global defined by the serialization script loaded in getNewContext; deserializeJson,
     * serializeProperty and the jam.db assignment look it up by this name.
     */
    private static final String SERIALIZE_ANYTHING_MODULE_NAME = "SerAnyModule";
    private final Context context;
    private final HttpLogManager httpLogManager;
    private final RuleService ruleService;
    private final JamContext jamContext;

    /**
     * The constructor raises this to one. Each obtain needs one matching release, and the release
     * that brings it to zero or below closes the context, which is never rebuilt.
     */
    private final AtomicInteger references = new AtomicInteger(0);

    public JamExecutor(
            HttpLogManager httpLogManager,
            GlobalContextService globalContextService,
            RuleService ruleService
    ) {
        this.httpLogManager = httpLogManager;
        this.ruleService = ruleService;
        // Created first, because getNewContext binds it as `jam`.
        this.jamContext = new JamContext(this, globalContextService);
        this.context = getNewContext();
        Logger.debug("JamContext created");

        //JAM must lock at least once more to ensure context and jamContext
        // stays alive while any job executing or scheduled with this instance
        obtain();
    }

    /**
     * Takes a reference so the context stays open while the job waits out its delay on a
     * businessLogicGroup thread; executeDelayed then moves the work to the request channel's event
     * loop. The reference is given back once, either in the completion listener or in the catch if
     * submission throws.
     */
    public void schedule(
            Value callback,
            long delay,
            JamulatorRule rule,
            HttpRequest request,
            ChannelHandlerContext initialChannelHandlerContext) {
        Logger.trace("Scheduling in {} ms following code: {}", delay, FunctionSerializationUtils.fun2source(callback));

        obtain();
        WebDriverServer.businessLogicGroup.schedule(
                () -> {
                    Logger.debug("Scheduled method starting on thread: " + Thread.currentThread().getName());
                    final long startTime = System.nanoTime();
                    Logger.trace("Executing a job scheduled {}ms ago", delay);

                    try {
                        // The (Object) null cast makes the varargs array hold one null element, so
                        // the callback gets a single null argument rather than a null array.
                        Future<?> future = executeDelayed(
                                callback,
                                rule,
                                initialChannelHandlerContext,
                                request,
                                (Object) null);
                        future.addListener(f -> {
                            Logger.trace("Executed job in {} μs", (System.nanoTime() - startTime)/1000);
                            if (!f.isSuccess()) {
                                Logger.error("Error executing scheduled job {}", FunctionSerializationUtils.fun2source(callback));
                                Logger.error("Error message: {}", f.cause().getMessage());
                                Logger.error("Stacktrace: {}", Utils.stackTraceToString(f.cause()));
                            }
                            release();
                        });
                    } catch (Exception e) {
                        Logger.error("Unexpected error occured during handling of  {}", FunctionSerializationUtils.fun2source(callback));
                        Logger.error(e);
                        release();
                    }
                },
                delay,
                TimeUnit.MILLISECONDS);
    }
    /**
     * Runs the callback on ctx's event loop and returns that task's future. rule must not be null,
     * because its lock is taken directly. The lock spans loading the globals, the call, reading
     * them back and persisting them. If the callback throws, the read-back and save are skipped,
     * the future fails with that exception, and the lock is still released.
     */
    public Future<?> executeDelayed(
            Value executable,
            JamulatorRule rule,
            ChannelHandlerContext ctx,
            HttpRequest request,
            Object... arguments) {
        return ctx
                .executor()
                .submit(() -> {
                    Logger.debug("Executing callback job on thread: " + Thread.currentThread());
                    rule.lock();
                    try {
                        prepareForEval(rule, request, ctx);
                        executable.execute(arguments);
                        cleanAndReadAfterEval(rule);
                        ruleService.saveRuleGlobalsOnly(rule);
                    } finally {
                        rule.unlock();
                    }
                });
    }

    /**
     * When there is no channel to answer on, this throws before logging, so no matched record is
     * written for a reply that cannot be sent.
     */
    public void reply(
            HttpRequest request,
            FullHttpResponse fullHttpResponse,
            boolean keepAlive,
            ChannelHandlerContext initialChannelHandlerContext,
            JamulatorRule rule) {
        if (initialChannelHandlerContext == null) {
            Logger.error("Error creating asynchronous response: Context not found.");
            throw new IllegalStateException();
        }
        httpLogManager.addMatchedLogRecord(request, fullHttpResponse, System.currentTimeMillis(), rule);
        JamRequestHandler.reply(initialChannelHandlerContext, fullHttpResponse, keepAlive);
    }

    public void send(
            HttpOutboundRequest httpOutboundRequest,
            Value callback,
            JamulatorRule rule,
            ChannelHandlerContext initialChannelHandlerContext) {
        Logger.trace("Sending a forward http request with callback code: {}", FunctionSerializationUtils.fun2source(callback));
        HttpRequest httpRequest = HttpRequest.fromHttpOutboundRequest(httpOutboundRequest);
        // Logged first because JamClientHandler receives this id for the response record. The
        // handler also gets the request currently set up in jamContext and the calling thread's
        // name.
        UUID logId = httpLogManager.addForwardRequestLogRecord(httpRequest, System.currentTimeMillis(), rule);
        obtain(); // released by the handler when its connection is done
        HttpClientSender.send(
                WebDriverServer.workerGroup,
                httpOutboundRequest,
                new JamClientHandler(
                        callback,
                        initialChannelHandlerContext,
                        this,
                        rule,
                        jamContext.request,
                        httpLogManager,
                        logId,
                        Thread.currentThread().getName()));
    }
    /**
     * Full host access is what lets the Java.type lookup in getNewContext work.
     */
    private Context getNewContextPlain() {
        return Context
                .newBuilder("js")
                .allowAllAccess(true)
                .allowHostAccess(HostAccess.ALL)
                .build();
    }

    /**
     * Order matters: `jam` is bound before scripts assign its properties, and the serialization
     * code runs before jam.db reads SerAnyModule. The top-level const JavaString stays defined for
     * every later script in this context.
     */
    private Context getNewContext() {
        Context newContext = getNewContextPlain();

        newContext.getBindings("js").putMember("jam", jamContext);
        newContext.eval("js", "jam.ruleGlobals = {};");
        newContext.eval("js", "jam.globals = {};");

        newContext.eval(SerializationJs.getSerializationCode());
        newContext.eval("js", "jam.db = SerAnyModule.db;");

        newContext.eval(
                "js",
                "const JavaString = Java.type('dev.selviren.driver8.jamulator.engine.JavaString')");

        return newContext;
    }

    private void applyRuleGlobals(String serializedRuleGlobals) {
        // Null resets jam.ruleGlobals to an empty object; otherwise the JSON is rebuilt through
        // the serialization module and replaces the property.
        if(serializedRuleGlobals == null) {
            context.eval("js", "jam.ruleGlobals = {};");
            return;
        }

        Value deserialized = deserializeJson(serializedRuleGlobals);
        context.getBindings("js").getMember("jam").putMember("ruleGlobals", deserialized);
    }

    private String getRuleGlobals() {
        return serializeProperty("jam.ruleGlobals");
    }

    private void prepareForEval(
            @Nullable JamulatorRule jamulatorRule,
            @Nullable HttpRequest request,
            ChannelHandlerContext ctx
    ){
        jamContext.setup(jamulatorRule, request, ctx);
        // Without a rule, jam.ruleGlobals is not reloaded.
        if(jamulatorRule != null) {
            applyRuleGlobals(jamulatorRule.getRuleGlobals());
        }
    }

    private void cleanAndReadAfterEval(
            @Nullable JamulatorRule jamulatorRule
    ){
        if(jamulatorRule != null) {
            // Stores the globals only on the in-memory rule; saving them is left to callers such
            // as executeDelayed.
            jamulatorRule.setRuleGlobals(getRuleGlobals());
        }
        jamContext.cleanup();
    }

    public Value eval(String jsScript, JamulatorRule jamulatorRule) {
        return eval(jsScript, jamulatorRule, null, null);
    }

    public Value eval(String jsScript, HttpRequest request) {
        return eval(jsScript, null, request, null);
    }

    public Value eval(
            String jsScript,
            @Nullable JamulatorRule jamulatorRule,
            @Nullable HttpRequest request,
            @Nullable ChannelHandlerContext ctx
    ) {
        if(jamulatorRule == null) {
            return evalNoLock(jsScript, jamulatorRule, request, ctx);
        }
        try {
            jamulatorRule.lock();
            return evalNoLock(jsScript, jamulatorRule, request, ctx);
        } finally {
            jamulatorRule.unlock();
        }
    }

    private Value evalNoLock(String jsScript, JamulatorRule jamulatorRule, HttpRequest request, ChannelHandlerContext ctx) {
        prepareForEval(jamulatorRule, request, ctx);
        Value res = eval(jsScript);
        cleanAndReadAfterEval(jamulatorRule);
        return res;
    }
    public Value eval(String jsScript) {
        // Wrapping the script in a block scopes its top-level let and const declarations to this
        // one evaluation, so repeated scripts can declare the same names without a redeclaration
        // error. The result is the block's completion value, for example 2 for `a = 1; a + 1`.
        return context.eval("js", "{\n" + jsScript + "\n}");
    }

    public Value deserializeJson(String json) {
        return context
                .getBindings("js")
                .getMember(SERIALIZE_ANYTHING_MODULE_NAME)
                .getMember("deserialize")
                .execute(json);
    }

    /**
     * propertyName is evaluated as a JS expression such as jam.ruleGlobals, and its value goes
     * through the module's serialize function; the result is returned as a Java string.
     */
    public String serializeProperty(String propertyName) {
        Value property = context.eval("js", propertyName);
        return context
                .getBindings("js")
                .getMember(SERIALIZE_ANYTHING_MODULE_NAME)
                .getMember("serialize")
                .execute(property)
                .toString();
    }

    public void release() {
        Logger.debug("JamContext released");
        // With the constructor's reference and one scheduled job, the count runs 1, 2, back to 1
        // after the job, and 0 when the owner releases, which closes the context.
        if(references.decrementAndGet() <= 0) {
            close();
        }
    }

    public void obtain() {
        Logger.debug("JamContext obtained");
        references.incrementAndGet();
    }

    /**
     * Closes at once, ignoring the reference count.
     */
    public void close() {
        context.close();
        Logger.debug("JamContext closed");
    }
}
