/*
 * Calls the tracker's onSessionStart when run, so a session start can be queued like any other
 * task.
 */
package com.apptimize;

class ResetTask extends BaseTask {
    final ViewTracker viewTracker;

    ResetTask(ViewTracker viewTracker) {
        this.viewTracker = viewTracker;
    }

    @Override
    public void run() {
        this.viewTracker.onSessionStart();
    }
}
