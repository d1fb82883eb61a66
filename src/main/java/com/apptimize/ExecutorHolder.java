/*
 * Creates three shared executors once, when the class is first loaded: a single-thread scheduler,
 * a single-thread executor that runs tasks in submission order, and a worker pool built by
 * ExecutorFactory and tagged with this class's simple name.
 */
package com.apptimize;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;

public class ExecutorHolder {
    public static final ScheduledExecutorService scheduledExecutor;
    public static final ThreadPoolExecutor workerExecutor;
    public static final ExecutorService singleExecutor;
    public static final String TAG = ExecutorHolder.class.getSimpleName();

    static {
        scheduledExecutor = Executors.newSingleThreadScheduledExecutor();
        singleExecutor = Executors.newSingleThreadExecutor();
        workerExecutor = ExecutorFactory.newThreadPool(TAG, null, new ExecutorThreadFactory());
    }
}
