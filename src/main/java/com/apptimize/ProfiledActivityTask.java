/*
 * Executes an activity task against the activity it was captured with. When DebugLog.tracer is
 * set, the call is bracketed with beginActivityTask and end.
 */
package com.apptimize;

import android.app.Activity;

class ProfiledActivityTask extends BaseTask {
    final TaskQueue taskQueue;
    final ActivityTask taskToRun;
    final Activity expectedActivity;

    ProfiledActivityTask(TaskQueue taskQueue, ActivityTask activityTask, Activity activity) {
        this.taskQueue = taskQueue;
        this.taskToRun = activityTask;
        this.expectedActivity = activity;
    }

    @Override
    public void run() {
        try {
            if (DebugLog.tracer != null) {
                DebugLog.tracer.beginActivityTask(this.taskToRun);
            }
            // The tracer end sits in finally, so it runs even when execute throws.
            this.taskToRun.execute(this.expectedActivity);
        } finally {
            if (DebugLog.tracer != null) {
                DebugLog.tracer.end();
            }
        }
    }
}
