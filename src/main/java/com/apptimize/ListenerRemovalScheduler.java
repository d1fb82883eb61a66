/*
 * Queues a ListenerRemovalTask on TaskDispatcher asynchronously, so the listener is removed later
 * by that task rather than during this run.
 */
package com.apptimize;

final class ListenerRemovalScheduler extends BaseTask {
    final Apptimize.OnExperimentsProcessedListener listener;

    ListenerRemovalScheduler(Apptimize.OnExperimentsProcessedListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        TaskDispatcher.enqueueAsync(new ListenerRemovalTask(this));
    }
}
