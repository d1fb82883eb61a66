/*
 * Holds a task queue and the activity it expects, and when run hands a new ActivityRestoreTask
 * built from itself to TaskQueue.executor.
 */
package com.apptimize;

import android.app.Activity;

class ActivityAwaitTask extends BaseTask {
    final TaskQueue taskQueue;
    final Activity expectedActivity;

    ActivityAwaitTask(TaskQueue taskQueue, Activity activity) {
        this.taskQueue = taskQueue;
        this.expectedActivity = activity;
    }

    @Override
    public void run() {
        ExecutorFactory.execute(TaskQueue.executor, new ActivityRestoreTask(this));
    }
}
