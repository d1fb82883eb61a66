package com.apptimize;

import android.database.DataSetObserver;

/** Watches the adapter of an AdapterView and refreshes the view's node when its data change. */
class AdapterNodeFactory extends DataSetObserver {
    private final AdapterViewNode node;
    private final TaskQueue queue;

    AdapterNodeFactory(AdapterViewNode node, TaskQueue queue) {
        this.node = node;
        this.queue = queue;
    }

    @Override
    public void onChanged() {
        queue.post(new AdapterRefreshTask(this, node));
    }

    @Override
    public void onInvalidated() {
        queue.post(new AdapterRefreshTask(this, node));
    }
}
