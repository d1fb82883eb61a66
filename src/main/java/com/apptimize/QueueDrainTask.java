/*
 * Drains the TaskDispatcher's sync queue on the thread that runs this task.
 */
package com.apptimize;

class QueueDrainTask extends BaseTask {
    final TaskDispatcher dispatcher;

    QueueDrainTask(TaskDispatcher taskExecutor) {
        super();
        dispatcher = taskExecutor;
    }

    @Override
    public void run() {
        dispatcher.drainSyncQueue();
    }
}
