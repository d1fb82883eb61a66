package com.apptimize;

import android.view.View;

class FragmentSelectTask extends BaseTask {
    final Object val$fragment;
    final View val$root;
    final Integer val$pageAdapterPosition;
    final ViewTracker viewTracker;

    FragmentSelectTask(ViewTracker viewTracker, Object obj, View view, Integer num) {
        this.viewTracker = viewTracker;
        this.val$fragment = obj;
        this.val$root = view;
        this.val$pageAdapterPosition = num;
    }

    @Override
    public void run() {
        this.viewTracker.objectCache.touch(this.val$fragment);
        Boolean tracked = (Boolean) this.viewTracker.weakTargets.get(this.val$fragment);
        if (!this.viewTracker.enabled || tracked != null && tracked) {
            ViewTracker.access$1600(this.viewTracker, ViewTracker.access$2100(this.viewTracker, this.val$fragment, this.val$root, this.val$pageAdapterPosition), this.val$root);
            if (!ViewTracker.controlFlag) {
                return;
            }
        }
        ViewTracker.access$2200(this.viewTracker, this.val$fragment, this.val$pageAdapterPosition);
        ViewTracker.access$1600(this.viewTracker, null, this.val$root);
    }
}
