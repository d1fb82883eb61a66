/*
 * Runs ContextInfo.loadAndStore for one URI tagged with a batch number, moving that load onto
 * whichever executor runs the task.
 */
package com.apptimize;

import java.net.URI;

class UploadBatchTask extends BaseTask {
    final URI uri;
    final int batchNumber;
    final ContextInfo contextInfo;

    UploadBatchTask(ContextInfo contextInfo, URI uri, int batchNumber) {
        this.contextInfo = contextInfo;
        this.uri = uri;
        this.batchNumber = batchNumber;
    }

    @Override
    public void run() {
        ContextInfo.loadAndStore(this.contextInfo, this.uri, this.batchNumber);
    }
}
