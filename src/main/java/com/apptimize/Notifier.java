package com.apptimize;

// Asks the live-preview Listener for a refresh.
class Notifier extends BaseTask {
    final ScheduleTask task;

    Notifier(ScheduleTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.listener.scheduleRefresh();
    }
}
