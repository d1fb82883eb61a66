package com.apptimize;

import android.app.Activity;

class ProfiledActivityTask extends BaseTask {
    final TaskQueue taskQueue;
    final ActivityTask val$taskToRun;
    final Activity val$expectedActivity;

    ProfiledActivityTask(TaskQueue taskQueue, ActivityTask activityTask, Activity activity) {
        this.taskQueue = taskQueue;
        this.val$taskToRun = activityTask;
        this.val$expectedActivity = activity;
    }

    @Override
    public void run() {
        try {
            if (DebugLog.tracer != null) {
                DebugLog.tracer.beginActivityTask(this.val$taskToRun);
            }
            this.val$taskToRun.execute(this.val$expectedActivity);
        } finally {
            if (DebugLog.tracer != null) {
                DebugLog.tracer.end();
            }
        }
    }
}
