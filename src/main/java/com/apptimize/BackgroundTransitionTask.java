package com.apptimize;

/**
 * Commits a pending background transition of the ActivityTracker.
 */
class BackgroundTransitionTask extends BaseTask {
    final ActivityTracker tracker;

    BackgroundTransitionTask(ActivityTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void run() {
        tracker.markForeground();
    }
}
