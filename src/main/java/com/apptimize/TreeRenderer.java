package com.apptimize;

/** The side of the hierarchy hooks that handles added children. */
class TreeRenderer {
    private final TaskQueue queue;

    TreeRenderer(TaskQueue queue) {
        this.queue = queue;
    }

    /** A child joined the group: update the group so the new child gets its state. */
    void childAdded(ViewNode group) {
        queue.post(new NodeUpdateTask(this, group));
    }
}
