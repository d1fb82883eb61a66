package com.apptimize;

/** The side of the hierarchy hooks that handles removed children. */
class ViewTree {
    private final TaskQueue queue;

    ViewTree(TaskQueue queue) {
        this.queue = queue;
    }

    /** A child left the group: re-collect its children and put the dropped nodes' originals back. */
    void childRemoved(ViewNode group) {
        queue.post(new NodeHandleTask(this, group));
    }
}
