package com.apptimize;

/** Completion hook of the manager's first refresh. */
class InitialRefreshTask extends BaseTask {
    final ExperimentManager manager;

    InitialRefreshTask(ExperimentManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        Logger.debug(ExperimentManager.TAG, InitialRefreshTask.class.getSimpleName());
    }
}
