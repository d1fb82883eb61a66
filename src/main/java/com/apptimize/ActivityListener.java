/*
 * Lets SDK parts follow the activity lifecycle without the platform's Bundle arguments;
 * ActivityCallbacks calls the matching method on every registered listener.
 */
package com.apptimize;

import android.app.Activity;

/**
 * SDK-side activity callbacks (the Activity only, no Bundle).
 */
public interface ActivityListener {
    void onActivityCreated(Activity activity);

    void onActivityStarted(Activity activity);

    void onActivityResumed(Activity activity);

    void onActivityPaused(Activity activity);

    void onActivityStopped(Activity activity);

    void onActivitySaveState(Activity activity);

    void onActivityDestroyed(Activity activity);
}
