package dev.selviren.driver8.jamulator.engine;

import dev.selviren.driver8.base.bootstrap.PumpThreadFactory;
import dev.selviren.driver8.jamulator.api.JamExecutorThreadInstanceFactory;
import dev.selviren.driver8.jamulator.service.JamulatorRuleManager;
import dev.selviren.driver8.jamulator.service.LogsService;

import io.netty.util.concurrent.DefaultEventExecutorGroup;
import io.netty.util.concurrent.EventExecutorGroup;

import java.util.concurrent.TimeUnit;

import org.tinylog.Logger;

/**
 * The Jamulator's background threads: rule persistence and maintenance on one, log writes on another, so that
 * logs are written in the order they were made.
 */
public class Workers {

    public static final EventExecutorGroup ruleExecutorGroup = new DefaultEventExecutorGroup(1, new PumpThreadFactory("JR"));

    public static final EventExecutorGroup logExecutorGroup = new DefaultEventExecutorGroup(1, new PumpThreadFactory("JG"));

    private static final long RULE_CLEANUP_SECONDS = 10;
    private static final long LOG_CLEANUP_MINUTES = 60;
    private static final long EXECUTOR_RECYCLE_MINUTES = 60;

    /**
     * Schedules the periodic maintenance: expired rules, old logs, and the recycling of the JavaScript executors.
     */
    public static void initialize() {
        Logger.info("Scheduling the Jamulator maintenance");
        ruleExecutorGroup.scheduleWithFixedDelay(() -> runLogged(JamulatorRuleManager.getInstance()::cleanupRules),
                RULE_CLEANUP_SECONDS, RULE_CLEANUP_SECONDS, TimeUnit.SECONDS);
        logExecutorGroup.scheduleWithFixedDelay(() -> runLogged(LogsService.getInstance()::cleanupLogs),
                1, LOG_CLEANUP_MINUTES, TimeUnit.MINUTES);
        ruleExecutorGroup.scheduleWithFixedDelay(() -> runLogged(JamExecutorThreadInstanceFactory.getInstance()::recycleExecutors),
                EXECUTOR_RECYCLE_MINUTES, EXECUTOR_RECYCLE_MINUTES, TimeUnit.MINUTES);
    }

    // a periodic task that throws would not run again
    private static void runLogged(Runnable task) {
        try {
            task.run();
        } catch (Exception e) {
            Logger.error(e, "Jamulator maintenance failed");
        }
    }
}
