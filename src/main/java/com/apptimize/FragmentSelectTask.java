/*
 * Handles a selected fragment. When run, it marks the fragment as recently used in the object
 * cache, then attaches observers under its root view, either to the fragment's object node or,
 * after resolving its object path, with no node.
 */
package com.apptimize;

import android.view.View;

class FragmentSelectTask extends BaseTask {
    final Object fragment;
    final View root;
    final Integer pageAdapterPosition;
    final ViewTracker viewTracker;

    FragmentSelectTask(ViewTracker viewTracker, Object fragment, View root, Integer pageAdapterPosition) {
        this.viewTracker = viewTracker;
        this.fragment = fragment;
        this.root = root;
        this.pageAdapterPosition = pageAdapterPosition;
    }

    @Override
    public void run() {
        this.viewTracker.objectCache.touch(this.fragment);
        Boolean tracked = this.viewTracker.weakTargets.get(this.fragment);
        // Tracking disabled, or a true mark in weakTargets, attaches to the object node. A null or
        // false mark goes straight to the path branch. With controlFlag set, the first branch also
        // falls through into the second.
        if (!this.viewTracker.enabled || tracked != null && tracked) {
            ViewTracker.attachObservers(this.viewTracker, ViewTracker.getObjectNode(this.viewTracker, this.fragment, this.root, this.pageAdapterPosition), this.root);
            if (!ViewTracker.controlFlag) {
                return;
            }
        }
        ViewTracker.getObjectPath(this.viewTracker, this.fragment, this.pageAdapterPosition);
        ViewTracker.attachObservers(this.viewTracker, null, this.root);
    }
}
