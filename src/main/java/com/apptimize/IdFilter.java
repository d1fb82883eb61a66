package com.apptimize;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/** When ids are selected, passes only the variants whose id is among them; other nodes pass. */
class IdFilter extends NodeCheck {
    private final Set<Long> ids;

    IdFilter(Set<Long> ids) {
        this.ids = ids == null ? Collections.<Long>emptySet() : new HashSet<>(ids);
    }

    @Override
    boolean check(Node n) {
        return !(n instanceof Variant) || ids.isEmpty() || ids.contains(((Variant) n).getVariantId());
    }
}
