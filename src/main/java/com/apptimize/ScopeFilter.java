package com.apptimize;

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
        return ConfigSyncManager.allMatch(source.getTargeting(), scope)
                && ConfigSyncManager.allMatch(source.getRules(), scope);
    }
}
