/*
 * Nulls the holder's pending value under the holder's own monitor.
 */
package com.apptimize;

class ClearFieldTask extends BaseTask {
  final FieldHolder holder;

  ClearFieldTask(FieldHolder holder) {
    this.holder = holder;
  }

  @Override public void run() {
    synchronized (holder) {
      holder.pending = null;
    }
  }
}
