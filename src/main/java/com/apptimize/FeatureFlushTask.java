/*
 * Persists the feature service's session tracker, doing nothing when the config source reports
 * disabled or when no tracker is set.
 */
package com.apptimize;

class FeatureFlushTask extends BaseTask {
  final FeatureService service;
  final ConfigSource env;

  FeatureFlushTask(final FeatureService service, final ConfigSource env) {
    this.service = service;
    this.env = env;
  }

  @Override
  public void run() {
    if (!env.getState().isEnabled()) {
      return;
    }
    if (service.sessionTracker != null) {
      service.sessionTracker.persist();
    }
  }
}
