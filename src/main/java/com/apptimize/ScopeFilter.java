package com.apptimize;

import java.util.List;

/** Passes a node only if all its targeting and rule conditions hold in the evaluation scope. */
class ScopeFilter extends NodeCheck {
    private final EvalScope scope;

    ScopeFilter(EvalScope scope) {
        this.scope = scope;
    }

    @Override
    boolean check(Node n) {
        if (!(n instanceof RuleSource)) {
            return true;
        }
        RuleSource source = (RuleSource) n;
        return allMatch(source.getTargeting()) && allMatch(source.getRules());
    }

    private boolean allMatch(List<Condition> conditions) {
        if (conditions == null) {
            return true;
        }
        for (Condition condition : conditions) {
            Boolean result = condition.evaluate(scope);
            if (result == null || !result.booleanValue()) {
                return false;
            }
        }
        return true;
    }
}
