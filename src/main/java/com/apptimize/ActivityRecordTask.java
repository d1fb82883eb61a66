/*
 * Passes one captured activity to its listener's recordActivity when run, so that recording
 * happens on whichever executor runs this task.
 */
package com.apptimize;

import android.app.Activity;

class ActivityRecordTask extends BaseTask {
    final Listener listener;
    final Activity activity;

    ActivityRecordTask(Listener listener, Activity activity) {
        this.listener = listener;
        this.activity = activity;
    }

    @Override
    public void run() {
        this.listener.recordActivity(this.activity);
    }
}
