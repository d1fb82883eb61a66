package com.apptimize;

import android.app.Activity;

class ActivityResumeTask extends BaseTask {
    final Activity activity;
    final LifecycleCallbacksWrapper wrapper;
    final LifecycleTracker tracker;

    ActivityResumeTask(LifecycleTracker tracker, LifecycleCallbacksWrapper wrapper, Activity activity) {
        super();
        this.tracker = tracker;
        this.wrapper = wrapper;
        this.activity = activity;
    }

    @Override
    public void run() {
        wrapper.onActivityCreated(activity, null);
        wrapper.onActivityResumed(activity);
    }
}
