package com.apptimize;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Two uses. As a walker filter ({@code VariantCollector()}) it records the variant chosen per experiment
 * and passes no second variant of an experiment. With an output list it adds every variant it is offered.
 */
class VariantCollector extends NodeCheck {
    private final List<Variant> out;
    private final Map<Long, Variant> chosen = new HashMap<>();

    VariantCollector() {
        this.out = null;
    }

    VariantCollector(ExperimentConfig config, List<Variant> out) {
        this.out = out;
    }

    @Override
    boolean check(Node n) {
        if (!(n instanceof Variant)) {
            return true;
        }
        Variant variant = (Variant) n;
        if (out != null) {
            out.add(variant);
            return true;
        }
        Variant prior = chosen.get(variant.getExperimentId());
        if (prior != null && prior != variant) {
            return false;
        }
        chosen.put(variant.getExperimentId(), variant);
        return true;
    }

    /** The variant chosen for the experiment, or null. */
    Variant chosenFor(long experimentId) {
        return chosen.get(experimentId);
    }
}
