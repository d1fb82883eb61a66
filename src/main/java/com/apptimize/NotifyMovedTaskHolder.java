/*
 * Final step of a config change: under the manager's lock, it stores the event's experiments and
 * applies the result, unless a current event of higher priority already holds. The done task runs
 * afterwards in either case.
 */
package com.apptimize;

import java.util.Set;

/** Runs after the preprocessors of dispatchChange: stores the event and applies it if still current. */
class NotifyMovedTaskHolder extends BaseTask {
  final ConfigSyncManager manager;
  final int priority;
  final ConfigEvent event;
  final ExperimentConfig spec;
  final Callback callback;
  final Set<Long> ids;
  final boolean reenroll;
  final EvalScope evalScope;
  final BaseTask done;

  NotifyMovedTaskHolder(ConfigSyncManager manager, int priority, ConfigEvent event, ExperimentConfig spec,
                        Callback callback, Set<Long> ids, boolean reenroll, EvalScope evalScope, BaseTask done) {
    this.manager = manager;
    this.priority = priority;
    this.event = event;
    this.spec = spec;
    this.callback = callback;
    this.ids = ids;
    this.reenroll = reenroll;
    this.evalScope = evalScope;
    this.done = done;
  }

  @Override public void run() {
    synchronized (manager) {
      ConfigEvent current = manager.getCurrentEvent();
      // With no current event, the change applies. Otherwise, equal or higher priority wins:
      // priority 5 replaces a current event of priority 5, while 3 against 5 is skipped, leaving
      // the loader and results untouched.
      if (current == null || priority >= current.getSpec().getPriority()) {
        manager.loader.setExperiments(event);
        manager.applyResult(spec, callback, event, ids, reenroll, evalScope);
      }
    }
    // done runs outside the lock whether or not the change was applied, so callers waiting on it
    // are released even when it was skipped.
    if (done != null) {
      done.run();
    }
  }
}
