package com.apptimize;

final class RunnableWrapper2 implements Runnable {
    final BaseTask runnable;

    RunnableWrapper2(BaseTask runnable) {
        this.runnable = runnable;
    }

    @Override
    public void run() {
        ExecutorFactory.run(ApptimizeUtils.logTag, this.runnable);
    }
}
