package com.apptimize;

class GuardedRunTask extends BaseTask {
    final ThreadGuard guard;

    GuardedRunTask(ThreadGuard threadGuard) {
        this.guard = threadGuard;
    }

    @Override
    public void run() {
        synchronized (this) {
            Thread previousThread = this.guard.owner.runningThread;
            this.guard.owner.runningThread = Thread.currentThread();
            try {
                if (DebugLog.tracer != null) {
                    DebugLog.tracer.begin(this.guard.runnable);
                }
                this.guard.runnable.run();
            } finally {
                if (DebugLog.tracer != null) {
                    DebugLog.tracer.end();
                }
                this.guard.owner.runningThread = previousThread;
            }
        }
    }
}
