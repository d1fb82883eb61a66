/*
 * Runnable adapter that passes its BaseTask to ExecutorFactory.run, with ApptimizeUtils.logTag as
 * the tag.
 */
package com.apptimize;

final class TaskRunnable implements Runnable {
    final BaseTask runnable;

    TaskRunnable(BaseTask runnable) {
        this.runnable = runnable;
    }

    @Override
    public void run() {
        ExecutorFactory.run(ApptimizeUtils.logTag, this.runnable);
    }
}
