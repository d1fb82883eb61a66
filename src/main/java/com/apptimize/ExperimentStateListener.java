package com.apptimize;

/** Re-applies the view changes when the running experiments change. */
class ExperimentStateListener implements TestListener {
    final ViewTracker tracker;

    ExperimentStateListener(ViewTracker tracker, Object unused) {
        this.tracker = tracker;
    }

    @Override
    public void onChange() {
        ViewTracker.postSetup(tracker, true);
    }
}
