package com.apptimize;

/** The nesting, scope and id filters combined; also asked by the visitors of the result pass. */
class CompositeFilter extends NodeCheck {
    NestingFilter nestingFilter;
    ScopeFilter scopeFilter;
    IdFilter idFilter;

    @Override
    boolean check(Node n) {
        return passesAll(n, nestingFilter, scopeFilter, idFilter);
    }
}
