/*
 * Runs the queue's pending work for the activity captured by its ActivityAwaitTask, reading both
 * through that task.
 */
package com.apptimize;

class ActivityRestoreTask extends BaseTask {
    final ActivityAwaitTask awaitTask;

    ActivityRestoreTask(ActivityAwaitTask activityAwaitTask) {
        this.awaitTask = activityAwaitTask;
    }

    @Override
    public void run() {
        TaskQueue.runPendingFor(this.awaitTask.taskQueue, this.awaitTask.expectedActivity);
    }
}
