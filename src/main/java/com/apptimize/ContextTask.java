/*
 * Calls contextInfo.processPending when executed, deferring that work to whichever executor
 * receives the task.
 */
package com.apptimize;

class ContextTask extends BaseTask {
    final ContextInfo contextInfo;

    ContextTask(ContextInfo contextInfo) {
        this.contextInfo = contextInfo;
    }

    @Override
    public void run() {
        this.contextInfo.processPending();
    }
}
