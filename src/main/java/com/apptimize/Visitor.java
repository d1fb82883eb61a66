package com.apptimize;

/**
 * Depth-first walk that offers each node to a delegate and stops at the first node it accepts.
 */
public class Visitor implements Acceptor {
    private final Acceptor delegate;

    public Visitor(Acceptor delegate) {
        this.delegate = delegate;
    }

    private boolean walk(Node n) {
        for (Node child : n.getChildren()) {
            if (child.accept(this)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean accept(ExperimentConfig n) {
        return delegate.accept(n) || walk(n);
    }

    @Override
    public boolean accept(VariantAssigner n) {
        return delegate.accept(n) || walk(n);
    }

    @Override
    public boolean accept(ConfigBundle n) {
        return delegate.accept(n) || walk(n);
    }

    @Override
    public boolean accept(Variant n) {
        return delegate.accept(n) || walk(n);
    }

    @Override
    public boolean accept(GroupItem n) {
        return delegate.accept(n) || walk(n);
    }

    @Override
    public boolean accept(SegmentItem n) {
        return delegate.accept(n) || walk(n);
    }

    @Override
    public boolean accept(OverrideItem n) {
        return delegate.accept(n) || walk(n);
    }

    @Override
    public boolean accept(Constants n) {
        return delegate.accept(n);
    }
}
