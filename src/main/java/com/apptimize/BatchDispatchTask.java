/*
 * Runs the callbacks the image cache registered under one batch number. The list is removed from
 * callbacksByRequest before any callback runs, so a later task for the same number finds nothing,
 * and a number with no entry does nothing.
 */
package com.apptimize;

import java.util.Iterator;
import java.util.List;

class BatchDispatchTask extends BaseTask {
    final int batchNumber;
    final ImageCache imageCache;

    BatchDispatchTask(ImageCache imageCache, int batchNumber) {
        this.imageCache = imageCache;
        this.batchNumber = batchNumber;
    }

    @Override
    public void run() {
        int flag = ImageCache.instanceCount;
        List list = (List) this.imageCache.callbacksByRequest.remove(Integer.valueOf(this.batchNumber));
        if (list != null) {
            Iterator iterator = list.iterator();
            // The loop goes on past a callback only while the instanceCount value read at the
            // start is zero.
            do {
                if (!iterator.hasNext()) {
                    return;
                }
                ((BaseTask) iterator.next()).run();
            } while (flag == 0);
        }
    }
}
