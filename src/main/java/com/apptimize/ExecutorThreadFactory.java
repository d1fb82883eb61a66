/*
 * Names each new thread with the shared tag and a per-factory counter starting at 1, so threads
 * get suffixes 1, 2, 3 in creation order.
 */
package com.apptimize;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

// Named daemon threads for the worker pool.
class ExecutorThreadFactory implements ThreadFactory {
    private final AtomicInteger count = new AtomicInteger();

    @Override
    public Thread newThread(Runnable r) {
        Thread thread = new Thread(r, ExecutorHolder.TAG + "-" + count.incrementAndGet());
        thread.setDaemon(true);
        return thread;
    }
}
