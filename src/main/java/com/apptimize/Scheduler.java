/*
 * Runs a delegate either at once or after a delay on the shared scheduled executor, and keeps at
 * most one delayed run pending. Each new request cancels the earlier pending run unless the
 * running flag is set. The lock guards the pending future and that flag.
 */
package com.apptimize;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

// One re-armable delayed run of a task: arming again replaces a run still pending.
public class Scheduler {
    final Object lock = new Object();
    boolean running;
    final Runnable delegate;
    private ScheduledFuture<?> pending;

    public Scheduler(Runnable delegate) {
        this.delegate = delegate;
    }

    public void runNow() {
        synchronized (lock) {
            cancelPending();
        }
        // Runs on the calling thread, outside the lock, so the delegate never holds it.
        new MarkAndRunTask(this).run();
    }

    public void runAfter(long delayMs) {
        synchronized (lock) {
            cancelPending();
            // Cleared so that the next request can cancel the run scheduled here.
            running = false;
            pending = ExecutorHolder.scheduledExecutor.schedule(new MarkAndRunTask(this), delayMs, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Same as runAfter.
     */
    public void schedule(long delayMs) {
        runAfter(delayMs);
    }

    private void cancelPending() {
        if (pending != null && !running) {
            pending.cancel(false);
        }
        pending = null;
    }
}
