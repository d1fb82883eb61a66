/*
 * Defers the update of one view node until run, holding a tree renderer reference with it.
 */
package com.apptimize;

class NodeUpdateTask extends BaseTask {
    final TreeRenderer renderer;
    final ViewNode node;

    NodeUpdateTask(TreeRenderer treeRenderer, ViewNode viewNode) {
        this.renderer = treeRenderer;
        this.node = viewNode;
    }

    @Override
    public void run() {
        this.node.update();
    }
}
