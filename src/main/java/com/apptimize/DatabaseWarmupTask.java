/*
 * Hands the database open to the executor keyed by DatabaseHelper.LOCK, passing itself so
 * DatabaseOpenTask can reach the helper.
 */
package com.apptimize;

class DatabaseWarmupTask extends BaseTask {
  final DatabaseHelper helper;

  DatabaseWarmupTask(final DatabaseHelper helper) {
    this.helper = helper;
  }

  @Override
  public void run() {
    ExecutorFactory.execute(DatabaseHelper.LOCK, new DatabaseOpenTask(this));
  }
}
