package com.apptimize;

import java.util.List;

/** Immutable list of config preprocessors; null stands for the empty list. */
final class Preprocessors {
    private final Object first;
    private final Preprocessors rest;

    private Preprocessors(Object first, Preprocessors rest) {
        this.first = first;
        this.rest = rest;
    }

    /** Builds the list of the given items in order, or null when there are none. */
    static Preprocessors of(List<?> items) {
        Preprocessors list = null;
        if (items != null) {
            for (int i = items.size() - 1; i >= 0; i--) {
                list = new Preprocessors(items.get(i), list);
            }
        }
        return list;
    }

    Object first() {
        return first;
    }

    Preprocessors rest() {
        return rest;
    }
}
