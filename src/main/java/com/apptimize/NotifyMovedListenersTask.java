/*
 * Passes the wrapped task's from, to and onOtherProcess values to onEvent on each of the manager's
 * listeners, in iteration order.
 */
package com.apptimize;

  class NotifyMovedListenersTask extends BaseTask {

    final NotifyMovedTask task;

    NotifyMovedListenersTask(NotifyMovedTask task) {
      this.task = task;
    }

    @Override
    public void run() {
      for (StateListener listener : task.manager.listeners) {
        listener.onEvent(task.from, task.to, task.onOtherProcess);
      }
    }
}
