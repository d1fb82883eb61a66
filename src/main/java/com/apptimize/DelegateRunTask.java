/*
 * Runs the Runnable held by a RunnableWrapper, reading the wrapper's field when run rather than at
 * construction.
 */
package com.apptimize;

class DelegateRunTask extends BaseTask {
  final RunnableWrapper wrapper;

  DelegateRunTask(final RunnableWrapper runnable) {
    this.wrapper = runnable;
  }

  @Override
  public void run() {
    wrapper.runnable.run();
  }
}
