/*
 * Submits a NotifyIteratorTask under the config-sync log tag, which calls onClear on each
 * listener.
 */
package com.apptimize;

class NotifyChangedTask extends BaseTask {
  final ConfigSyncManager manager;

  NotifyChangedTask(ConfigSyncManager manager) {
    this.manager = manager;
  }

  @Override public void run() {
    ExecutorFactory.submit(ConfigSyncManager.logTag, new NotifyIteratorTask(this));
  }
}
