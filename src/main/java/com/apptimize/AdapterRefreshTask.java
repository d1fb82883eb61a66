package com.apptimize;

class AdapterRefreshTask extends BaseTask {
    final AdapterViewNode val$adapterViewNode;
    final AdapterNodeFactory factory;

    AdapterRefreshTask(AdapterNodeFactory adapterNodeFactory, AdapterViewNode adapterViewNode) {
        this.factory = adapterNodeFactory;
        this.val$adapterViewNode = adapterViewNode;
    }

    @Override
    public void run() {
        this.val$adapterViewNode.refresh();
    }
}
