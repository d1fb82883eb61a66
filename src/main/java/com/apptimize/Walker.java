package com.apptimize;

import java.util.ArrayList;
import java.util.List;

/**
 * Walks a config tree depth-first. At each node every added filter is asked first; a filter answering
 * false skips the node and its subtree. Otherwise the node is offered to the visitor, then the children are walked.
 */
abstract class Walker extends NodeCheck {
    private final Acceptor visitor;
    private final List<Acceptor> filters = new ArrayList<>();

    Walker(Acceptor visitor) {
        this.visitor = visitor;
    }

    Walker addFilter(Acceptor filter) {
        filters.add(filter);
        return this;
    }

    @Override
    boolean check(Node n) {
        for (Acceptor filter : filters) {
            if (!n.accept(filter)) {
                return false;
            }
        }
        n.accept(visitor);
        for (Node child : n.getChildren()) {
            child.accept(this);
        }
        return false;
    }
}
