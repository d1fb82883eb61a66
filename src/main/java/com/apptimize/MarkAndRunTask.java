/*
 * Sets the scheduler's running flag under its lock, then runs the delegate outside that lock.
 */
package com.apptimize;

class MarkAndRunTask extends BaseTask {
  final Scheduler scheduler;

  MarkAndRunTask(Scheduler scheduler) {
    this.scheduler = scheduler;
  }

  @Override public void run() {
    synchronized (scheduler.lock) {
      scheduler.running = true;
    }

    scheduler.delegate.run();
  }
}
