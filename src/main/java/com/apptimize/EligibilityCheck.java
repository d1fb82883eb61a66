package com.apptimize;

/** First visitor of the result chain: takes a variant only if it passes the scope, id and combined filters. */
class EligibilityCheck extends NodeCheck {
    ScopeFilter scopeFilter;
    IdFilter idFilter;
    CompositeFilter compositeFilter;

    EligibilityCheck(Object unused) {
    }

    @Override
    boolean check(Node n) {
        return n instanceof Variant && passesAll(n, scopeFilter, idFilter, compositeFilter);
    }
}
