/*
 * Forwards every scroll in the observed view tree to the tracker's syncSession, so the live
 * session is resynced after scrolling.
 */
package com.apptimize;

import android.view.ViewTreeObserver;

/** Refreshes the live preview after a scroll. */
class ScrollChangeListener implements ViewTreeObserver.OnScrollChangedListener {
    final ViewTracker tracker;

    ScrollChangeListener(ViewTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void onScrollChanged() {
        tracker.syncSession();
    }
}
