/*
 * Defers a reattach of one view node, held together with a view tree, until the task runs.
 */
package com.apptimize;

class NodeHandleTask extends BaseTask {
    final ViewNode node;
    final ViewTree tree;

    NodeHandleTask(ViewTree viewTree, ViewNode viewNode) {
        this.tree = viewTree;
        this.node = viewNode;
    }

    @Override
    public void run() {
        this.node.reattach();
    }
}
