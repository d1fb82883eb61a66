/*
 * Starts the StoreWriter, waits up to one second for the latch, then clears the writer's
 * pending-flush reference.
 */
package com.apptimize;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

class LatchTimeoutTask extends BaseTask {
    final CountDownLatch latch;
    final StoreWriter writer;

    LatchTimeoutTask(StoreWriter writer, CountDownLatch latch) {
        super();
        this.writer = writer;
        this.latch = latch;
    }

    @Override
    public void run() {
        try {
            StoreWriter.start(writer);
            latch.await(1, TimeUnit.SECONDS);
            // compareAndSet clears the reference only if it still holds this latch, so a newer
            // latch stored meanwhile is kept; this runs whether the wait ended by count-down or by
            // timeout.
            StoreWriter.pendingFlushOf(writer).compareAndSet(latch, null);
        } catch (InterruptedException ex) {
            // Restores the interrupt flag, and on this path the pending reference is left as is.
            Thread.currentThread().interrupt();
        }
    }
}
