package com.apptimize;

import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;

import java.util.List;

/** The node of an AdapterView: also follows the data changes of its adapter. */
class AdapterViewNode extends ViewNode2 {
    private final AdapterNodeFactory observer;
    private Adapter observed;

    AdapterViewNode(View view, ComponentNode parent, Integer index, Config config) {
        super(view, parent, index, config);
        this.observer = new AdapterNodeFactory(this, config.getTaskQueue());
    }

    @Override
    protected List<ViewNode> collectChildren() {
        View view = getViewRef().get();
        Adapter adapter = view instanceof AdapterView ? ((AdapterView<?>) view).getAdapter() : null;
        if (adapter != observed) {
            if (observed != null) {
                observed.unregisterDataSetObserver(observer);
            }
            if (adapter != null) {
                adapter.registerDataSetObserver(observer);
            }
            observed = adapter;
        }
        return super.collectChildren();
    }
}
