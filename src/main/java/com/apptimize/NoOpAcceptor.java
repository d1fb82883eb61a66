/*
 * Acceptor that rejects everything: every one of its eight overloads returns false, whatever
 * config object it is given, including null. It can stand in where an Acceptor is required but
 * nothing should match.
 */
package com.apptimize;

public class NoOpAcceptor implements Acceptor {
    @Override
    public boolean accept(ExperimentConfig config) {
        return false;
    }

    @Override
    public boolean accept(GroupItem config) {
        return false;
    }

    @Override
    public boolean accept(VariantAssigner config) {
        return false;
    }

    @Override
    public boolean accept(ConfigBundle config) {
        return false;
    }

    @Override
    public boolean accept(Variant config) {
        return false;
    }

    @Override
    public boolean accept(Constants config) {
        return false;
    }

    @Override
    public boolean accept(SegmentItem config) {
        return false;
    }

    @Override
    public boolean accept(OverrideItem config) {
        return false;
    }
}
