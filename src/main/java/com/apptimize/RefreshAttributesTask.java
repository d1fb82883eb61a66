/*
 * Hands the attributes-update flag and results callback to the manager's handleRefreshResult, then
 * runs the completion callback. The callback is reached only if handleRefreshResult returns
 * normally.
 */
package com.apptimize;

class RefreshAttributesTask extends BaseTask {
  final ExperimentManager manager;
  final boolean needAttributesUpdateEntry;
  final Callback resultsV3;
  final BaseTask completionCallback;

  RefreshAttributesTask(ExperimentManager manager, boolean needAttributesUpdateEntry, Callback resultsV3, BaseTask completionCallback) {
    this.manager = manager;
    this.needAttributesUpdateEntry = needAttributesUpdateEntry;
    this.resultsV3 = resultsV3;
    this.completionCallback = completionCallback;
  }

  @Override public void run() {
    manager.handleRefreshResult(needAttributesUpdateEntry, resultsV3);
    completionCallback.run();
  }
}
