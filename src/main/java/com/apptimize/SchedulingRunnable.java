package com.apptimize;

// Runs the live-preview Listener's refresh on the UI thread.
class SchedulingRunnable extends BaseTask {
    final SchedulingTask task;

    SchedulingRunnable(SchedulingTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.listener.refresh();
    }
}
