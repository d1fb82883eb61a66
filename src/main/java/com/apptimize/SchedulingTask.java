/*
 * A task whose run posts a SchedulingRunnable wrapping this object onto the given TaskQueue, so
 * the listener's work happens later on that queue.
 */
package com.apptimize;

class SchedulingTask extends BaseTask {
    final Listener listener;
    final TaskQueue scheduler;

    SchedulingTask(final Listener aListener, final TaskQueue aScheduler) {
        listener = aListener;
        scheduler = aScheduler;
    }

    @Override
    public void run() {
        scheduler.post(new SchedulingRunnable(this));
    }
}
