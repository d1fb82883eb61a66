/*
 * Replays the create, start and resume callbacks for one activity on the wrapped
 * ActivityCallbacks, on whatever thread runs this task.
 */
package com.apptimize;

import android.app.Activity;

class ActivityResumeTask extends BaseTask {
    final Activity activity;
    final ActivityCallbacks wrapper;
    final LifecycleTracker tracker;

    ActivityResumeTask(LifecycleTracker tracker, ActivityCallbacks wrapper, Activity activity) {
        super();
        this.tracker = tracker;
        this.wrapper = wrapper;
        this.activity = activity;
    }

    @Override
    public void run() {
        // The order matches a normal launch, and null is passed as the saved-state bundle.
        wrapper.onActivityCreated(activity, null);
        wrapper.onActivityStarted(activity);
        wrapper.onActivityResumed(activity);
    }
}
