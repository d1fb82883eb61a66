package com.apptimize;

import android.view.ViewTreeObserver;

/** Refreshes the live preview after a layout pass. */
class LayoutChangeListener implements ViewTreeObserver.OnGlobalLayoutListener {
    final ViewTracker tracker;

    LayoutChangeListener(ViewTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void onGlobalLayout() {
        tracker.syncSession();
    }
}
