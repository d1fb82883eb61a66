/*
 * Persists the registry's values by calling its save method.
 */
package com.apptimize;

class FlushOwnerTask extends BaseTask {
  final PersistedValueRegistry manager;

  FlushOwnerTask(PersistedValueRegistry manager) {
    this.manager = manager;
  }

  @Override public void run() {
    manager.save();
  }
}
