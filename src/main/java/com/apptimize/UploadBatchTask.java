package com.apptimize;

import java.net.URI;

class UploadBatchTask extends BaseTask {
    final URI val$uri;
    final int val$batchNumber;
    final ContextInfo contextInfo;

    UploadBatchTask(ContextInfo contextInfo, URI uri, int i) {
        this.contextInfo = contextInfo;
        this.val$uri = uri;
        this.val$batchNumber = i;
    }

    @Override
    public void run() {
        ContextInfo.access$100(this.contextInfo, this.val$uri, this.val$batchNumber);
    }
}
