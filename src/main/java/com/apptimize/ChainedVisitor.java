package com.apptimize;

/** Offers a node to the first visitor, and to the second only if the first took it. */
class ChainedVisitor extends NodeCheck {
    private final Acceptor first;
    private final Acceptor second;

    ChainedVisitor(Acceptor first, Acceptor second) {
        this.first = first;
        this.second = second;
    }

    @Override
    boolean check(Node n) {
        return n.accept(first) && n.accept(second);
    }
}
