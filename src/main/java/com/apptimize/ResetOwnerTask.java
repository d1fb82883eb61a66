/*
 * Under the owner's monitor, clears its target and then calls release.
 */
package com.apptimize;

class ResetOwnerTask extends BaseTask {
  final OwnerHolder outer;

  ResetOwnerTask(OwnerHolder outer) {
    this.outer = outer;
  }

  @Override public void run() {
    synchronized (outer.owner) {
      outer.owner.target = null;
      outer.owner.release();
    }
  }
}
