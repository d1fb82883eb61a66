/*
 * Runs a guarded runnable while the queue records the current thread as runningThread. The
 * previous value is put back afterwards, so a nested run restores its outer thread. The run is
 * wrapped in tracer begin and end when DebugLog.tracer is set.
 */
package com.apptimize;

class GuardedRunTask extends BaseTask {
    final ExecutorTask guard;

    GuardedRunTask(ExecutorTask threadGuard) {
        this.guard = threadGuard;
    }

    @Override
    public void run() {
        // Locking on this task makes concurrent calls of the same instance run one after another.
        synchronized (this) {
            Thread previousThread = this.guard.queue.runningThread;
            this.guard.queue.runningThread = Thread.currentThread();
            try {
                if (DebugLog.tracer != null) {
                    DebugLog.tracer.begin(this.guard.runnable);
                }
                this.guard.runnable.run();
            } finally {
                if (DebugLog.tracer != null) {
                    DebugLog.tracer.end();
                }
                // Restored in finally, so an exception from the runnable does not leave
                // runningThread pointing at this thread.
                this.guard.queue.runningThread = previousThread;
            }
        }
    }
}
