/*
 * Walks a preprocessor chain. With a non-null chain, the first element is cast to BitmapLoader,
 * and its loadSync is given the spec plus a task that ConfigSyncManager.newTask builds from the
 * rest of the chain. With a null chain, the completion callback runs directly.
 */
package com.apptimize;

final class PreprocessRunTask extends BaseTask {
  final Preprocessors preprocessors;
  final BaseTask completionCallback;
  final ExperimentSpec metaData;

  PreprocessRunTask(Preprocessors preprocessors, BaseTask completionCallback, ExperimentSpec metaData) {
    this.preprocessors = preprocessors;
    this.completionCallback = completionCallback;
    this.metaData = metaData;
  }

  @Override public void run() {
    if (preprocessors != null) {
      BitmapLoader bitmapInjector = (BitmapLoader) preprocessors.first();
      bitmapInjector.loadSync(metaData, ConfigSyncManager.newTask(metaData, preprocessors.rest(), completionCallback));
    }
    else {
      completionCallback.run();
    }
  }
};
