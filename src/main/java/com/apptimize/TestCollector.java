package com.apptimize;

import java.util.List;

/**
 * Collects one TestCase per experiment (VariantAssigner) of a config tree.
 */
class TestCollector extends NoOpAcceptor {
    final List<TestCase> out;

    TestCollector(ExperimentConfig config, List<TestCase> out) {
        this.out = out;
    }

    @Override
    public boolean accept(VariantAssigner experiment) {
        out.add(new TestCase(experiment));
        return false;
    }
}
