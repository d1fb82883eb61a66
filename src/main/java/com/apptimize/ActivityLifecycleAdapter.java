package com.apptimize;

import android.app.Activity;

/** Implementation of ActivityListener whose methods forward to
 * ViewTracker object passed in to the constructor
 */
class ActivityLifecycleAdapter implements ActivityListener
{
    final ViewTracker viewTracker;

    private ActivityLifecycleAdapter(ViewTracker viewTracker) {
        this.viewTracker = viewTracker;
    }

    @Override
    public void onActivityResumed(Activity activity)
    {
        viewTracker.resumeActivity(activity);
    }

    @Override
    public void onActivityPaused(Activity activity)
    {
        viewTracker.pauseActivity(activity);
    }

    @Override
    public void onActivityDestroyed(Activity activity)
    {
        ViewTracker.deactivateActivity(viewTracker, activity);
    }

    @Override
    public void onActivityCreated(Activity activity) {}

    @Override
    public void onActivitySaveState(Activity activity) {}

    @Override
    public void onActivityStarted(Activity activity) {}

    @Override
    public void onActivityStopped(Activity activity) {}

    // The second argument only selects this constructor and is not used
    ActivityLifecycleAdapter(ViewTracker viewTracker, Object ignored) {
        this(viewTracker);
    }
}
