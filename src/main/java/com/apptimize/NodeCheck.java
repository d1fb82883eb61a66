package com.apptimize;

/**
 * Base of the config-tree filters, visitors and walkers: routes every node kind to one {@link #check(Node)}.
 * Here a true answer means the node passed (filters) or was taken (visitors).
 */
abstract class NodeCheck extends NoOpAcceptor {
    abstract boolean check(Node n);

    @Override
    public boolean accept(ExperimentConfig n) {
        return check(n);
    }

    @Override
    public boolean accept(VariantAssigner n) {
        return check(n);
    }

    @Override
    public boolean accept(ConfigBundle n) {
        return check(n);
    }

    @Override
    public boolean accept(Variant n) {
        return check(n);
    }

    @Override
    public boolean accept(GroupItem n) {
        return check(n);
    }

    @Override
    public boolean accept(SegmentItem n) {
        return check(n);
    }

    @Override
    public boolean accept(OverrideItem n) {
        return check(n);
    }

    /** True if the node passes every filter given (null filters are skipped). */
    static boolean passesAll(Node n, Acceptor... filters) {
        for (Acceptor filter : filters) {
            if (filter != null && !n.accept(filter)) {
                return false;
            }
        }
        return true;
    }
}
