package com.apptimize;

class AdapterViewTask extends BaseTask {
    final AdapterViewScanner owner;
    final AdapterViewNode adapterViewNode;

    AdapterViewTask(final AdapterViewScanner aOwner, final AdapterViewNode aAdapterViewNode) {
        owner = aOwner;
        adapterViewNode = aAdapterViewNode;
    }

    @Override
    public void run() {
        adapterViewNode.refresh();
    }
}
