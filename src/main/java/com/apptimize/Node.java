package com.apptimize;

import java.util.List;

/**
 * An element of the config tree, walked by Acceptors.
 */
public interface Node {
    /** Offers this node to the acceptor (a.accept(this)) and returns its answer. */
    boolean accept(Acceptor acceptor);

    /** Direct children, unmodifiable. */
    List<Node> getChildren();
}
