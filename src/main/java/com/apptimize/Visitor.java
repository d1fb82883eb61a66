package com.apptimize;

/**
 * Depth-first walk that offers each node to a delegate and stops at the first node it accepts.
 */
public class Visitor extends NodeCheck {
    private final Acceptor delegate;

    public Visitor(Acceptor delegate) {
        this.delegate = delegate;
    }

    @Override
    boolean check(Node n) {
        if (n.accept(delegate)) {
            return true;
        }
        for (Node child : n.getChildren()) {
            if (child.accept(this)) {
                return true;
            }
        }
        return false;
    }
}
