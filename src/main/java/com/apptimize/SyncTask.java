/*
 * Writes the store writer's data to the database, then calls sync, in that order.
 */
package com.apptimize;

class SyncTask extends BaseTask {
  final StoreWriter writer;

  SyncTask(final StoreWriter writer) {
    this.writer = writer;
  }

  @Override
  public void run() {
    writer.writeToDatabase();
    writer.sync();
  }
}
