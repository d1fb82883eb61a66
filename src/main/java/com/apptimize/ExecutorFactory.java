/*
 * Runs tasks inline on the calling thread and builds fixed-size worker pools. A task that throws
 * has the Throwable caught and logged under a tag. The execute, submit and run entry points all
 * end in the three-argument submit, so failure handling lives in one place. newThreadPool is
 * separate from them, and the class keeps no state of its own.
 */
package com.apptimize;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

// Runs a task on the calling thread under a log tag: a failure is logged, not thrown.
public final class ExecutorFactory {
    /**
     * Core and maximum size are equal, so a pool never grows past four threads. Extra work waits
     * in the unbounded queue instead of triggering the rejection handler.
     */
    private static final int POOL_SIZE = 4;
    private static final long KEEP_ALIVE_SECONDS = 30L;

    private ExecutorFactory() {
    }

    public static void execute(Object tag, Runnable task) {
        // String.valueOf turns a null tag into the text "null" rather than failing.
        run(String.valueOf(tag), task);
    }

    public static void submit(String tag, Runnable task) {
        run(tag, task);
    }

    // failureMessage null: the message names the task (built only when it failed).
    public static void submit(String tag, Runnable task, String failureMessage) {
        try {
            task.run();
        } catch (Throwable t) {
            Logger.error(tag, failureMessage != null ? failureMessage : "task failed: " + task, t);
        }
    }

    public static void run(String tag, Runnable task) {
        submit(tag, task, null);
    }

    public static ThreadPoolExecutor newThreadPool(String name, RejectedExecutionHandler handler, ThreadFactory threadFactory) {
        ThreadPoolExecutor pool = handler == null
                ? new ThreadPoolExecutor(POOL_SIZE, POOL_SIZE, KEEP_ALIVE_SECONDS, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), threadFactory)
                : new ThreadPoolExecutor(POOL_SIZE, POOL_SIZE, KEEP_ALIVE_SECONDS, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), threadFactory, handler);
        // Even core threads die after 30 idle seconds, so an idle pool holds no threads.
        pool.allowCoreThreadTimeOut(true);
        return pool;
    }
}
