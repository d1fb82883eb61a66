package com.apptimize;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/** Field pass: collects the keys of the values that the variants passing the filters set. */
class FieldCollector extends NodeCheck {
    IdFilter idFilter;
    ScopeFilter scopeFilter;
    final Set<String> fields = new HashSet<>();

    @Override
    boolean check(Node n) {
        if (!(n instanceof Variant) || !passesAll(n, idFilter, scopeFilter)) {
            return false;
        }
        for (Iterator<String> keys = ((Variant) n).getValues().keys(); keys.hasNext(); ) {
            fields.add(keys.next());
        }
        return true;
    }
}
