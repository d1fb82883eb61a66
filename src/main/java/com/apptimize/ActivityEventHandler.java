package com.apptimize;

import android.app.Activity;

/**
 * Turns activity events into ActivityTracker state changes.
 */
class ActivityEventHandler implements ActivityListener {
    final ActivityTracker tracker;

    // The second argument only selects this constructor and is not used
    ActivityEventHandler(ActivityTracker tracker, Object ignored) {
        this.tracker = tracker;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        ActivityTracker.trackActivity(tracker, activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        boolean isEmpty;
        synchronized (tracker) {
            tracker.startedActivities.remove(activity);
            isEmpty = tracker.startedActivities.isEmpty();
        }
        if (isEmpty) {
            // A finishing last activity sends the app to the background at once,
            // except while the system relaunches it
            ActivityTracker.enterBackground(tracker, activity.isFinishing() && !tracker.isInternalCall());
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        tracker.markVisible(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        tracker.markHidden(activity);
    }

    @Override
    public void onActivityCreated(Activity activity) {}

    @Override
    public void onActivitySaveState(Activity activity) {}

    @Override
    public void onActivityDestroyed(Activity activity) {}
}
