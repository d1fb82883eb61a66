/*
 * Stamps the shared ClockHolder with the server clock's next elapsed time while holding the
 * holder's monitor, then runs the wrapped task, so that task starts after the new timestamp is in
 * place.
 */
package com.apptimize;

class ClockSyncTask extends BaseTask {
  final ClockHolder clockHolder;
  final ServerClock apptimizeClock;
  final BaseTask runnable;

  ClockSyncTask(final ClockHolder clockHolder,
                final ServerClock apptimizeClock,
                final BaseTask runnable) {
    this.clockHolder = clockHolder;
    this.apptimizeClock = apptimizeClock;
    this.runnable = runnable;
  }

  @Override
  public void run() {
    synchronized (clockHolder) {
      clockHolder.timestamp = apptimizeClock.nextElapsedTime();
    }
    runnable.run();
  }
}
