package com.apptimize;

/** The registry of tracked views: leads from the view-tracking context back to its ViewTracker. */
class ViewRegistry implements ViewCache {
    final ViewTracker tracker;

    ViewRegistry(ViewTracker tracker) {
        this.tracker = tracker;
    }
}
