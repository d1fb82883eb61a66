/*
 * Walks a config tree as an acceptor and appends to the caller's list the view-change groups of
 * each variant, segment item and override item it is offered; the config argument is not kept, and
 * every accept returns false.
 */
package com.apptimize;

import java.util.List;

/**
 * Collects every view-change group of a config tree.
 */
class VariableCollector extends NoOpAcceptor {
    final List<ConfigGroup> out;

    VariableCollector(ExperimentConfig config, List<ConfigGroup> out) {
        this.out = out;
    }

    @Override
    public boolean accept(Variant v) {
        // Adds all of the variant's change targets in their list order; nothing is deduplicated,
        // so a group reached twice is added twice.
        out.addAll(v.changes.targets);
        return false;
    }

    @Override
    public boolean accept(SegmentItem s) {
        out.add(s.getGroup());
        return false;
    }

    @Override
    public boolean accept(OverrideItem o) {
        out.addAll(o.changes.targets);
        return false;
    }
}
