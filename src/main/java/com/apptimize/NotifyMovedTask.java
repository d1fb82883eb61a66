/*
 * Captures a source scope, a target scope and an event, then submits a NotifyMovedListenersTask
 * that forwards all three to each listener's onEvent. Delivery happens in that submitted task, not
 * here.
 */
package com.apptimize;

class NotifyMovedTask extends BaseTask {
  final ConfigSyncManager manager;
  final Scope from;
  final Scope to;
  final Event onOtherProcess;

  NotifyMovedTask(ConfigSyncManager manager, Scope from, Scope to, Event onOtherProcess) {
    this.manager = manager;
    this.from = from;
    this.to = to;
    this.onOtherProcess = onOtherProcess;
  }

  @Override public void run() {
    ExecutorFactory.submit(ConfigSyncManager.logTag, new NotifyMovedListenersTask(this));
  }
}
