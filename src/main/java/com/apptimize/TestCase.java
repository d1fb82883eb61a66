package com.apptimize;

import java.util.List;

// One test of the config tree (an experiment node with its variant bundles), as the live session reports it.
class TestCase {
    final VariantAssigner experiment;

    TestCase(VariantAssigner experiment) {
        this.experiment = experiment;
    }

    // The experiment id of the test's variants; null if it has none.
    Long getTestId() {
        for (Node child : experiment.getChildren()) {
            if (child instanceof ConfigBundle) {
                for (Variant variant : ((ConfigBundle) child).getActions()) {
                    return variant.getExperimentId();
                }
            }
        }
        return null;
    }

    // The variant the test resolves to under the scope: when the test's own conditions match, the first
    // variant of the first bundle whose conditions match; null when none does.
    Variant resolve(EvalScope scope) {
        if (!matches(experiment, scope)) {
            return null;
        }
        for (Node child : experiment.getChildren()) {
            if (child instanceof ConfigBundle && matches((ConfigBundle) child, scope)) {
                List<Variant> variants = ((ConfigBundle) child).getActions();
                if (!variants.isEmpty()) {
                    return variants.get(0);
                }
            }
        }
        return null;
    }

    private static boolean matches(RuleSource source, EvalScope scope) {
        return allTrue(source.getTargeting(), scope) && allTrue(source.getRules(), scope);
    }

    private static boolean allTrue(List<Condition> conditions, EvalScope scope) {
        for (Condition condition : conditions) {
            if (!Boolean.TRUE.equals(condition.evaluate(scope))) {
                return false;
            }
        }
        return true;
    }
}
