package com.apptimize;

class NodeFinishTask extends BaseTask {
    final ViewNode val$node;
    final NodeTraverser traverser;

    NodeFinishTask(NodeTraverser nodeTraverser, ViewNode viewNode) {
        this.traverser = nodeTraverser;
        this.val$node = viewNode;
    }

    @Override
    public void run() {
        this.val$node.reattach();
    }
}
