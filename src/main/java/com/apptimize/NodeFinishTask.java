/*
 * Defers a reattach of one view node until the task runs, carrying a node traverser reference with
 * it.
 */
package com.apptimize;

class NodeFinishTask extends BaseTask {
    final ViewNode node;
    final NodeTraverser traverser;

    NodeFinishTask(NodeTraverser nodeTraverser, ViewNode viewNode) {
        this.traverser = nodeTraverser;
        this.node = viewNode;
    }

    @Override
    public void run() {
        this.node.reattach();
    }
}
