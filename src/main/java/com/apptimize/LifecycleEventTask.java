/*
 * Calls dispatch() on one LifecycleEvent on whatever thread runs this task.
 */
package com.apptimize;

class LifecycleEventTask extends BaseTask {
    final LifecycleEvent target;

    LifecycleEventTask(LifecycleEvent lifecycleEvent) {
        super();
        target = lifecycleEvent;
    }

    @Override
    public void run() {
        target.dispatch();
    }
}
