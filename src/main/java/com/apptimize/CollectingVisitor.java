package com.apptimize;

/**
 * Depth-first walk that offers every node of the tree to a delegate (never stops early): a Walker without filters.
 */
public class CollectingVisitor extends Walker {
    public CollectingVisitor(Acceptor delegate) {
        super(delegate);
    }
}
