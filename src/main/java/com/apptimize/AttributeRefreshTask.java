package com.apptimize;

/** Runs last after a refresh caused by an attribute or scope change. */
class AttributeRefreshTask extends BaseTask {
    final ExperimentManager manager;
    final String reason;

    AttributeRefreshTask(ExperimentManager manager, String reason) {
        this.manager = manager;
        this.reason = reason;
    }

    @Override
    public void run() {
        Logger.debug(ExperimentManager.TAG, reason);
    }
}
