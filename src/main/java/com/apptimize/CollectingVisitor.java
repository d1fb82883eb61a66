package com.apptimize;

/**
 * Depth-first walk that offers every node of the tree to a delegate (never stops early).
 */
public class CollectingVisitor implements Acceptor {
    private final Acceptor delegate;

    public CollectingVisitor(Acceptor delegate) {
        this.delegate = delegate;
    }

    private boolean walk(Node n) {
        for (Node child : n.getChildren()) {
            child.accept(this);
        }
        return false;
    }

    @Override
    public boolean accept(ExperimentConfig n) {
        delegate.accept(n);
        return walk(n);
    }

    @Override
    public boolean accept(VariantAssigner n) {
        delegate.accept(n);
        return walk(n);
    }

    @Override
    public boolean accept(ConfigBundle n) {
        delegate.accept(n);
        return walk(n);
    }

    @Override
    public boolean accept(Variant n) {
        delegate.accept(n);
        return walk(n);
    }

    @Override
    public boolean accept(GroupItem n) {
        delegate.accept(n);
        return walk(n);
    }

    @Override
    public boolean accept(SegmentItem n) {
        delegate.accept(n);
        return walk(n);
    }

    @Override
    public boolean accept(OverrideItem n) {
        delegate.accept(n);
        return walk(n);
    }

    @Override
    public boolean accept(Constants n) {
        delegate.accept(n);
        return false;
    }
}
