/*
 * Calls onChange on each test listener of the manager reached through the wrapped
 * NotifyListenersTask.
 */
package com.apptimize;

class NotifyTestListenersTask extends BaseTask {
  final NotifyListenersTask task;

  NotifyTestListenersTask(NotifyListenersTask task) {
    this.task = task;
  }

  @Override public void run() {
    for (TestListener listener : task.manager.testListeners) {
      listener.onChange();
    }
  }
}
