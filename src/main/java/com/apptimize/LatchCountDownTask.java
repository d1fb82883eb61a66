/*
 * Counts down a CountDownLatch while holding the StoreWriter's lock, which releases a thread
 * waiting on it, such as LatchTimeoutTask.
 */
package com.apptimize;

import java.util.concurrent.CountDownLatch;

class LatchCountDownTask extends BaseTask {
    final StoreWriter writer;
    final CountDownLatch latch;

    LatchCountDownTask(StoreWriter storeWriter, CountDownLatch countDownLatch) {
        super();
        writer = storeWriter;
        latch = countDownLatch;
    }

    @Override
    public void run() {
        // Taking the writer's lock orders the count-down with other code that synchronizes on the
        // same object.
        synchronized (StoreWriter.lockOf(writer)) {
            latch.countDown();
        }
    }
}
