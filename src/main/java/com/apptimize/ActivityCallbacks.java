/*
 * Bridges the platform's activity lifecycle callbacks to the SDK's own listener interface. Each
 * callback walks the tracker's listener collection at the moment it fires and passes on only the
 * Activity, so no listener ever sees a Bundle. The collection is read through the tracker on every
 * event rather than copied here.
 */
package com.apptimize;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Receives the Android activity callbacks and forwards each one to every
 * ActivityListener of the LifecycleTracker.
 */
class ActivityCallbacks implements Application.ActivityLifecycleCallbacks {
    /**
     * Shared with the LifecycleTracker: listeners are looked up through this reference on each
     * event, so whatever the tracker holds when a callback fires is what gets notified.
     */
    final LifecycleTracker tracker;

    // The second argument only selects this constructor and is not used
    ActivityCallbacks(LifecycleTracker tracker, Object ignored) {
        this.tracker = tracker;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        for (ActivityListener listener : tracker.listeners) {
            listener.onActivityCreated(activity);
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        for (ActivityListener listener : tracker.listeners) {
            listener.onActivityStarted(activity);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        for (ActivityListener listener : tracker.listeners) {
            listener.onActivityResumed(activity);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        for (ActivityListener listener : tracker.listeners) {
            listener.onActivityPaused(activity);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        for (ActivityListener listener : tracker.listeners) {
            listener.onActivityStopped(activity);
        }
    }

    /**
     * The platform's save-instance-state callback becomes onActivitySaveState; outState is
     * dropped, so listeners cannot add entries to the saved Bundle.
     */
    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        for (ActivityListener listener : tracker.listeners) {
            listener.onActivitySaveState(activity);
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        for (ActivityListener listener : tracker.listeners) {
            listener.onActivityDestroyed(activity);
        }
    }
}
