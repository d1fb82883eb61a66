package com.apptimize;

class NodeUpdateTask extends BaseTask {
    final TreeRenderer renderer;
    final ViewNode val$node;

    NodeUpdateTask(TreeRenderer treeRenderer, ViewNode viewNode) {
        this.renderer = treeRenderer;
        this.val$node = viewNode;
    }

    @Override
    public void run() {
        this.val$node.update();
    }
}
