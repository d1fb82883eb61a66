/*
 * Submits a NotifyTestListenersTask, which calls onChange on each of the manager's test listeners.
 */
package com.apptimize;

class NotifyListenersTask extends BaseTask {

  final ExperimentManager manager;

  NotifyListenersTask(ExperimentManager manager) {
    this.manager = manager;
  }

  @Override public void run() {
    ExecutorFactory.submit(ExperimentManager.TAG, new NotifyTestListenersTask(this));
  }
}
