/*
 * Calls onUpdate on each of the manager's listeners with the stored callback and a pending-changes
 * flag that is read again for each listener.
 */
package com.apptimize;

class NotifyResultsListenersTask extends BaseTask {

  final NotifyResultsTask task;

  NotifyResultsListenersTask(NotifyResultsTask task) {
    this.task = task;
  }

  @Override public void run() {
    for (StateListener listener : task.manager.listeners) {
      listener.onUpdate(task.manager.hasPendingChanges(), task.newResultsV3);
    }
  }
}
