/*
 * Ties the tracker's known pages to activity resume and pause. On resume each page is registered
 * with the activity, given its current view and view id when it has one, and activated; on pause
 * each page is deactivated. The page set is read fresh from the tracker's data source on every
 * callback, and the other lifecycle callbacks do nothing.
 */
package com.apptimize;

import android.app.Activity;
import android.view.View;

import java.util.HashMap;
import java.util.Map;

/** With the hook agent: shows the known pager pages with the resumed activity, hides them on pause. */
class HookLifecycleAdapter implements ActivityListener {
    final ViewTracker tracker;

    HookLifecycleAdapter(ViewTracker tracker, Object unused) {
        this.tracker = tracker;
    }

    /**
     * Copies the page-to-view-id map so the loops below iterate a snapshot rather than the live
     * map the data source holds.
     */
    private Map<Object, Integer> pages() {
        return new HashMap<>(tracker.dataSource.getFragmentHooks().viewIds);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        for (Map.Entry<Object, Integer> page : pages().entrySet()) {
            ViewTracker.registerTarget(tracker, page.getKey(), activity);
            View view = FragmentAdapter.pageView(page.getKey());
            // A page with no view at the moment is still registered and activated, only not
            // selected.
            if (view != null) {
                tracker.selectObject(page.getKey(), view, page.getValue());
            }
            ViewTracker.activateObject(tracker, page.getKey());
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        for (Object page : pages().keySet()) {
            ViewTracker.deactivateObject(tracker, page);
        }
    }

    @Override
    public void onActivityCreated(Activity activity) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveState(Activity activity) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
