/*
 * Forwards the stored config, url hash, etag and force flag to the manager's forceEnroll in one
 * call; all five fields are fixed at construction.
 */
package com.apptimize;

class ReloadTask extends BaseTask {
  final ExperimentManager manager;
  final ExperimentConfig metaData;
  final String urlHash;
  final String etag;
  final boolean force;

  ReloadTask(ExperimentManager manager, ExperimentConfig metaData, String urlHash,
      String etag, boolean force) {
    this.manager = manager;
    this.metaData = metaData;
    this.urlHash = urlHash;
    this.etag = etag;
    this.force = force;
  }

  @Override public void run() {
    manager.forceEnroll(metaData, urlHash, etag, force);
  }
}
