/*
 * Calls onClear on each listener of the wrapped task's manager, in iteration order.
 */
package com.apptimize;

class NotifyIteratorTask extends BaseTask {
  final NotifyChangedTask task;

  NotifyIteratorTask(NotifyChangedTask task) {
    this.task = task;
  }

  @Override public void run() {
    for (StateListener listener : task.manager.listeners) {
      listener.onClear();
    }
  }
}
