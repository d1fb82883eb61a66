package com.apptimize;

class RunScheduledTask extends BaseTask {
    final TaskQueue taskQueue;
    final BaseTask val$runnable;

    RunScheduledTask(TaskQueue taskQueue, BaseTask baseTask) {
        this.taskQueue = taskQueue;
        this.val$runnable = baseTask;
    }

    @Override
    public void run() {
        this.taskQueue.runScheduled(this.val$runnable);
    }
}
