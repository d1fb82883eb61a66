/*
 * Flushes the event queue while the config source reports enabled; when it is disabled the run
 * does nothing.
 */
package com.apptimize;

final class PersisterFlushTask extends BaseTask {
  final EventQueue persister;
  final ConfigSource env;

  PersisterFlushTask(final ConfigSource env, final EventQueue persister) {
    this.env = env;
    this.persister = persister;
  }

  @Override
  public void run() {
    if (env.getState().isEnabled()) {
      persister.flush();
    }
  }
}
