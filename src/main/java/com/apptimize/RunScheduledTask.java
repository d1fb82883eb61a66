/*
 * Passes its wrapped task to taskQueue.runScheduled when executed, deferring that call to
 * whichever thread runs this wrapper.
 */
package com.apptimize;

class RunScheduledTask extends BaseTask {
    final TaskQueue taskQueue;
    final BaseTask runnable;

    RunScheduledTask(TaskQueue taskQueue, BaseTask baseTask) {
        this.taskQueue = taskQueue;
        this.runnable = baseTask;
    }

    @Override
    public void run() {
        this.taskQueue.runScheduled(this.runnable);
    }
}
