package com.apptimize;

class NodeHandleTask extends BaseTask {
    final ViewNode val$node;
    final ViewTree tree;

    NodeHandleTask(ViewTree viewTree, ViewNode viewNode) {
        this.tree = viewTree;
        this.val$node = viewNode;
    }

    @Override
    public void run() {
        this.val$node.reattach();
    }
}
