package com.apptimize;

class ResetOwnerTask extends BaseTask {
  final OwnerHolder outer;

  ResetOwnerTask(OwnerHolder outer) {
    this.outer = outer;
  }

  @Override public void run() {
    synchronized (this) {
      outer.owner.target = null;
      outer.owner.release();
    }
  }
}
