package com.apptimize;

final class ui implements Runnable {
    final ik val$runnable;

    ui(ik runnable) {
        this.val$runnable = runnable;
    }

    @Override
    public void run() {
        vy.a(et.b, this.val$runnable);
    }
}
