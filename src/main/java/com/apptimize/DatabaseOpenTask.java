/*
 * Opens the helper's writable database, with the helper's opening flag raised before the call and
 * lowered after it returns.
 */
package com.apptimize;

class DatabaseOpenTask extends BaseTask {
  final DatabaseWarmupTask warmup;

  DatabaseOpenTask(final DatabaseWarmupTask warmup) {
    this.warmup = warmup;
  }

  @Override
  public void run() {
    warmup.helper.opening = true;
    warmup.helper.getWritableDatabase();
    warmup.helper.opening = false;
  }
}
