/*
 * Calls invoke() on one Invocation on the thread that runs this task.
 */
package com.apptimize;

class InvocationTask extends BaseTask {
    final Invocation target;

    InvocationTask(Invocation invocation) {
        super();
        target = invocation;
    }

    @Override
    public void run() {
        target.invoke();
    }
}
