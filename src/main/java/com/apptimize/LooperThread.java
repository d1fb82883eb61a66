package com.apptimize;

import android.os.Looper;

import java.util.concurrent.CountDownLatch;

/**
 * Thread that runs its own Looper and hands it out once it is prepared
 */
class LooperThread extends Thread {
    final StoreWriter storeWriter;
    private Looper looper;
    private CountDownLatch ready = new CountDownLatch(1);

    LooperThread(StoreWriter storeWriter) {
        this.storeWriter = storeWriter;
    }

    /**
     * Waits until the looper is prepared; returns null if interrupted
     */
    public Looper getLooper() {
        try {
            ready.await();
        } catch (InterruptedException e) {
            return null;
        }
        return looper;
    }

    @Override
    public void run() {
        Looper.prepare();
        looper = Looper.myLooper();
        ready.countDown();
        Looper.loop();
    }
}
