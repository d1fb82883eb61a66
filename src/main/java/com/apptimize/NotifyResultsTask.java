/*
 * Holds the results callback and submits a NotifyResultsListenersTask, which passes it to each
 * listener's onUpdate.
 */
package com.apptimize;

class NotifyResultsTask extends BaseTask {
  final ConfigSyncManager manager;
  final Callback newResultsV3;

  NotifyResultsTask(ConfigSyncManager manager, Callback newResultsV3) {
    this.manager = manager;
    this.newResultsV3 = newResultsV3;
  }

  @Override public void run() {
    ExecutorFactory.submit(ConfigSyncManager.logTag, new NotifyResultsListenersTask(this));
  }
}
