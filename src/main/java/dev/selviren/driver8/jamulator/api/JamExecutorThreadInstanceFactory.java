/*
 * Keeps one JamExecutor per thread in a Netty FastThreadLocal, creating it on first use. Dropping
 * an executor from the slot and releasing its constructor reference are separate steps. Work that
 * holds its own references therefore keeps using the old context, while the thread gets a fresh
 * executor on its next getExecutor call.
 */
package dev.selviren.driver8.jamulator.api;

import dev.selviren.driver8.base.bootstrap.WebDriverServer;
import dev.selviren.driver8.jamulator.service.GlobalContextService;
import dev.selviren.driver8.jamulator.service.HttpLogManager;
import dev.selviren.driver8.jamulator.service.RuleService;

import io.netty.util.concurrent.EventExecutor;
import io.netty.util.concurrent.FastThreadLocal;

import java.util.concurrent.TimeUnit;

import org.tinylog.Logger;

public class JamExecutorThreadInstanceFactory {
    
    public static final int SHUTDOWN_PERIOD_MINUTES = 5;
    
    private static final JamExecutorThreadInstanceFactory instance = new JamExecutorThreadInstanceFactory();
    
    public static JamExecutorThreadInstanceFactory getInstance() {
        return instance;
    }
    
    private JamExecutorThreadInstanceFactory() {
    }
    
    private final FastThreadLocal<JamExecutor> threadLocalExecutor = new FastThreadLocal<>();
    
    /**
     * Must be called on the thread that will use the executor; the slot holds the reference the
     * constructor took.
     */
    public JamExecutor getExecutor() {
        JamExecutor executor = threadLocalExecutor.get();
        if (executor == null) {
            executor = new JamExecutor(
                    HttpLogManager.getInstance(), 
                    GlobalContextService.getInstance(),
                    RuleService.getInstance()
            );
            threadLocalExecutor.set(executor);
        }
        return executor;
    }
    
    public void releaseExecutor() {
        JamExecutor executor = threadLocalExecutor.get();
        if (executor != null) {
            threadLocalExecutor.remove();
            executor.release();
        }
    }
    
    /**
     * Recycles the jamscript engine of each businessLogicGroup thread, one thread after another with a delay between them
     */
    public void recycleExecutors() {
        // Threads are staggered five minutes apart: with four threads, recycling starts at 0, 5,
        // 10 and 15 minutes.
        int delayMinutes = 5;
        int currentDelay = 0;
        
        Logger.debug("Starting JamExecutors rotation with delay of {} minutes between threads", delayMinutes);
        
        for (EventExecutor executor : WebDriverServer.businessLogicGroup) {
            // Scheduled on the executor itself so performRecycle runs on that thread and reads
            // that thread's slot.
            executor.schedule(() -> performRecycle(executor), currentDelay, TimeUnit.MINUTES);
            currentDelay += delayMinutes;
        }
    }
    
    private void performRecycle(EventExecutor executor) {
        Logger.debug("Recycling JamExecutor");
        JamExecutor jamExecutor = threadLocalExecutor.get();
        
        if (jamExecutor != null) {
            threadLocalExecutor.remove();
            // Release is delayed by SHUTDOWN_PERIOD_MINUTES so jobs already running can finish.
            // The context closes then only if no other reference remains.
            executor.schedule(() -> {
                Logger.debug("Releasing JamExecutor");
                jamExecutor.release();
            }, SHUTDOWN_PERIOD_MINUTES, TimeUnit.MINUTES);
        }
    }
}
