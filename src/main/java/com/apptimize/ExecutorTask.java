/*
 * A task whose run hands a GuardedRunTask wrapping this object to the shared TaskQueue executor,
 * which then reads the queue and runnable fields.
 */
package com.apptimize;

class ExecutorTask extends BaseTask {
    final TaskQueue queue;
    final BaseTask runnable;

    ExecutorTask(final TaskQueue aQueue, final BaseTask aRunnable) {
        queue = aQueue;
        runnable = aRunnable;
    }

    @Override
    public void run() {
        ExecutorFactory.execute(TaskQueue.executor, new GuardedRunTask(this));
    }
}
