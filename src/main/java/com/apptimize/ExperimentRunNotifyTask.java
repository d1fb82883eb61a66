/*
 * Reports one experiment run to a listener, passing the variant's experiment name, its variant
 * name and whether this was the first run.
 */
package com.apptimize;

class ExperimentRunNotifyTask extends BaseTask {
  final Apptimize.OnExperimentRunListener listener;
  final boolean firstRun;
  final Variant variant;
  final ExperimentManager manager;

  ExperimentRunNotifyTask(final ExperimentManager manager,
                          final Apptimize.OnExperimentRunListener listener, final Variant variant,
                          final boolean firstRun) {
    this.manager = manager;
    this.listener = listener;
    this.variant = variant;
    this.firstRun = firstRun;
  }

  @Override
  public void run() {
    // Any exception the listener throws propagates out of run to whichever thread executes the
    // task.
    listener.onExperimentRun(variant.getExperimentName(), variant.getVariantName(), firstRun);
  }
}
