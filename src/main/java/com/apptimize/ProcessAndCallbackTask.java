/*
 * Steps through a preprocessor chain. A non-null chain has its first element cast to BitmapLoader,
 * whose load receives the spec and a task from ConfigSyncManager.newProcessTask covering the
 * remaining chain. A null chain runs the completion callback at once.
 */
package com.apptimize;

final class ProcessAndCallbackTask extends BaseTask {
  final Preprocessors preprocessors;
  final BaseTask completionCallback;
  final ExperimentSpec metaData;

  ProcessAndCallbackTask(Preprocessors preprocessors, BaseTask completionCallback, ExperimentSpec metaData) {
    this.preprocessors = preprocessors;
    this.completionCallback = completionCallback;
    this.metaData = metaData;
  }

  @Override public void run() {
    if (preprocessors != null) {
      // A first element that is not a BitmapLoader throws ClassCastException here.
      BitmapLoader bitmapInjector = (BitmapLoader) preprocessors.first();
      bitmapInjector.load(metaData, ConfigSyncManager.newProcessTask(metaData, preprocessors.rest(), completionCallback));
    }
    else {
      completionCallback.run();
    }
  }
};
