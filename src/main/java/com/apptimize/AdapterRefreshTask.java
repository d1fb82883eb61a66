/*
 * Defers a call to refresh on one adapter view node until the task is run, holding the node
 * factory alongside it.
 */
package com.apptimize;

class AdapterRefreshTask extends BaseTask {
    final AdapterViewNode adapterViewNode;
    final AdapterNodeFactory factory;

    AdapterRefreshTask(AdapterNodeFactory adapterNodeFactory, AdapterViewNode adapterViewNode) {
        this.factory = adapterNodeFactory;
        this.adapterViewNode = adapterViewNode;
    }

    @Override
    public void run() {
        this.adapterViewNode.refresh();
    }
}
