package com.apptimize;

import android.app.Activity;

class ActivityRecordTask extends BaseTask {
    final Listener listener;
    final Activity val$activity;

    ActivityRecordTask(Listener listener, Activity activity) {
        this.listener = listener;
        this.val$activity = activity;
    }

    @Override
    public void run() {
        this.listener.recordActivity(this.val$activity);
    }
}
