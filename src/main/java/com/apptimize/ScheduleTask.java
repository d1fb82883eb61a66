/*
 * Schedules on the queue a new Notifier built from this task, which gives the Notifier the
 * listener and queue held here.
 */
package com.apptimize;

class ScheduleTask extends BaseTask {
    final TaskQueue scheduler;
    final Listener listener;

    ScheduleTask(Listener listener, TaskQueue taskQueue) {
        this.listener = listener;
        this.scheduler = taskQueue;
    }

    @Override
    public void run() {
        this.scheduler.schedule(new Notifier(this));
    }
}
