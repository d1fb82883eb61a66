package com.apptimize;

import android.app.Activity;

class ActivityAwaitTask extends BaseTask {
    final TaskQueue taskQueue;
    final Activity val$expectedActivity;

    ActivityAwaitTask(TaskQueue taskQueue, Activity activity) {
        this.taskQueue = taskQueue;
        this.val$expectedActivity = activity;
    }

    @Override
    public void run() {
        ExecutorFactory.execute(TaskQueue.executor, new ActivityRestoreTask(this));
    }
}
