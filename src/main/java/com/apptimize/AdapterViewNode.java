package com.apptimize;

import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;

import java.lang.ref.WeakReference;
import java.util.List;

/** The node of an AdapterView: also follows the data changes of its adapter. */
class AdapterViewNode extends ViewNodeImpl {
    private final AdapterNodeFactory observer;
    // Weak: the adapter often holds the activity, which holds the view keyed to this node in Config
    private WeakReference<Adapter> observed = new WeakReference<>(null);

    AdapterViewNode(View view, ComponentNode parent, Integer index, Config config) {
        super(view, parent, index, config);
        this.observer = new AdapterNodeFactory(this, config.getTaskQueue());
    }

    @Override
    protected List<ViewNode> collectChildren() {
        View view = getViewRef().get();
        Adapter adapter = view instanceof AdapterView ? ((AdapterView<?>) view).getAdapter() : null;
        Adapter previous = observed.get();
        if (adapter != previous) {
            if (previous != null) {
                previous.unregisterDataSetObserver(observer);
            }
            if (adapter != null) {
                adapter.registerDataSetObserver(observer);
            }
            observed = new WeakReference<>(adapter);
        }
        return super.collectChildren();
    }
}
