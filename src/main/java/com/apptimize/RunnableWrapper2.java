package com.apptimize;

final class RunnableWrapper2 implements Runnable {
    final BaseTask val$runnable;

    RunnableWrapper2(BaseTask runnable) {
        this.val$runnable = runnable;
    }

    @Override
    public void run() {
        ExecutorFactory.run(ApptimizeUtils.logTag, this.val$runnable);
    }
}
