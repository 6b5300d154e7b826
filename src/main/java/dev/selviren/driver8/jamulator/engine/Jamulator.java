/*
 * Answers an incoming HTTP request with the rule that the rule manager finds for it, running that
 * rule's do-function on the executor that the thread-instance factory returns. Each outcome is
 * recorded through the HTTP log manager: an unmatched request is logged and gets a 404, a script
 * that throws is logged as failed and the exception rethrown, and a returned Netty full response
 * is logged and handed back. After any run that does not throw, the rule's globals are saved,
 * whatever the script returned.
 */
package dev.selviren.driver8.jamulator.engine;

import dev.selviren.driver8.base.http.HttpResponseHelper;
import dev.selviren.driver8.base.http.JamulatorNettyInterface;
import dev.selviren.driver8.jamulator.api.HttpRequest;
import dev.selviren.driver8.jamulator.api.JamExecutorThreadInstanceFactory;
import dev.selviren.driver8.jamulator.persistance.entity.JamulatorRule;
import dev.selviren.driver8.jamulator.service.HttpLogManager;
import dev.selviren.driver8.jamulator.service.JamulatorRuleManager;
import dev.selviren.driver8.jamulator.service.RuleService;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpResponseStatus;

import org.graalvm.polyglot.Value;
import org.tinylog.Logger;

/**
 * The emulator: answers each request with the doFunction of the first rule whose whenFunction matches it.
 */
public class Jamulator implements JamulatorNettyInterface {

    /**
     * Created eagerly at class load, so getInstance needs no locking.
     */
    private static final Jamulator instance = new Jamulator();

    public static Jamulator getInstance() {
        return instance;
    }

    private final JamulatorRuleManager ruleManager = JamulatorRuleManager.getInstance();
    private final HttpLogManager httpLogManager = HttpLogManager.getInstance();
    private final RuleService ruleService = RuleService.getInstance();

    private Jamulator() {
    }

    /**
     * @return the response of the rule, or null when the rule's script answers by itself (jam.reply)
     */
    @Override
    public FullHttpResponse processRequest(ChannelHandlerContext ctx, FullHttpRequest fullHttpRequest) {
        // Taken before matching and passed to every log record, so each record's start covers both
        // rule lookup and the script run.
        long startTime = System.currentTimeMillis();
        HttpRequest request = HttpRequest.fromFullHttpRequest(fullHttpRequest);

        JamulatorRule rule = ruleManager.findRule(request);
        if (rule == null) {
            Logger.debug("[{}] No rule matches {} {}", ctx.channel().id(), request.method, request.path);
            httpLogManager.addUnmatchedLogRecord(request, startTime);
            return HttpResponseHelper.newResponse(HttpResponseStatus.NOT_FOUND, null, "No rule matches " + request.path);
        }

        Value result;
        try {
            // The rule, the parsed request and the channel context are all passed in, so the
            // script can read them and write to the channel.
            result = JamExecutorThreadInstanceFactory.getInstance().getExecutor().eval(rule.getDoFunction(), rule, request, ctx);
        } catch (RuntimeException e) {
            httpLogManager.addMatchedFailedLogRecord(request, startTime, e, rule);
            throw e;
        }
        // Saved even when the script answered by itself, so globals changed during the run carry
        // over to the next request.
        ruleService.saveRuleGlobalsOnly(rule);

        // A result that is not a host FullHttpResponse, such as undefined or a script object,
        // falls through to null and gets no matched log record here.
        if (result.isHostObject() && result.asHostObject() instanceof FullHttpResponse response) {
            httpLogManager.addMatchedLogRecord(request, response, startTime, rule);
            return response;
        }
        return null;
    }
}
