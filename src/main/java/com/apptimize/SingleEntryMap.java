package com.apptimize;

import java.util.HashMap;

/** A map holding one key and its value. */
class SingleEntryMap extends HashMap<String, Object> {
    SingleEntryMap(ExperimentManager manager, String key, Object value) {
        put(key, value);
    }
}
