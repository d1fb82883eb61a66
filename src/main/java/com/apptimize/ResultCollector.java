package com.apptimize;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Result pass: for the variant chosen in each eligible experiment, records its rule by experiment id,
 * adds the variant id to the synced ids, and writes its values, their variant ids and its view changes.
 */
class ResultCollector extends NodeCheck {
    private final Map<Long, Rule> rules;
    private final Map<Long, Rule> actions;
    private final Set<Long> synced;
    private final Map<String, TestValue> values;
    private final Map<String, Long> metadata;
    private final List<ConfigGroup> groups;
    private final ConfigSource src;
    VariantCollector variantCollector;
    CompositeFilter compositeFilter;

    ResultCollector(Map<Long, Rule> rules, Map<Long, Rule> actions, Set<Long> synced, Map<String, TestValue> values,
                    Map<String, Long> metadata, List<ConfigGroup> groups, ConfigSource src) {
        this.rules = rules;
        this.actions = actions;
        this.synced = synced;
        this.values = values;
        this.metadata = metadata;
        this.groups = groups;
        this.src = src;
    }

    @Override
    boolean check(Node n) {
        if (!(n instanceof Variant) || !passesAll(n, compositeFilter)) {
            return false;
        }
        Variant variant = (Variant) n;
        long experimentId = variant.getExperimentId();
        if (variantCollector != null && variantCollector.chosenFor(experimentId) != variant) {
            return false;
        }
        Rule prior = rules == null ? null : rules.get(experimentId);
        actions.put(experimentId, prior != null && prior.variantId == variant.getVariantId() ? prior : new Rule(variant));
        synced.add(variant.getVariantId());
        ValueReader.readInto(variant, values, metadata, src);
        groups.addAll(variant.changes.targets);
        return true;
    }
}
