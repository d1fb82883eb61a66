package com.apptimize;

import java.util.HashSet;

/** The property keys whose values hold image URIs. */
class StringSet extends HashSet<String> {
    private static final String[] KEYS = { "" };

    StringSet() {
        for (String key : KEYS) {
            add(key);
        }
    }
}
