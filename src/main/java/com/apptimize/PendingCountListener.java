package com.apptimize;

/** Passes each change of the pending-flush count to the manager. */
public class PendingCountListener {
    private final ExperimentManager manager;

    PendingCountListener(ExperimentManager manager) {
        this.manager = manager;
    }

    public void onCountChanged(Integer delta) {
        manager.adjustPendingCount(delta);
    }
}
