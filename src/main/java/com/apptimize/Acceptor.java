package com.apptimize;

/**
 * Callbacks for the node kinds of a config tree. Returning true means "handled / stop".
 */
public interface Acceptor {
    boolean accept(ExperimentConfig n);

    boolean accept(VariantAssigner n);

    boolean accept(ConfigBundle n);

    boolean accept(Variant n);

    boolean accept(GroupItem n);

    boolean accept(SegmentItem n);

    boolean accept(OverrideItem n);

    boolean accept(Constants n);
}
