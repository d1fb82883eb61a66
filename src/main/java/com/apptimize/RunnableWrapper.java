package com.apptimize;

// Runs a plain Runnable under ExecutorFactory, which logs anything it throws.
class RunnableWrapper implements Runnable {
    private static final String TAG = RunnableWrapper.class.getSimpleName();
    final Runnable runnable;

    RunnableWrapper(Runnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void run() {
        ExecutorFactory.run(TAG, new DelegateRunTask(this));
    }
}
