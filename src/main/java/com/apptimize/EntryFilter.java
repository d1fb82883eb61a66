package com.apptimize;

import java.util.Map;

/** Selects stored key/value entries. */
public interface EntryFilter {
    boolean accepts(Map.Entry<String, Object> entry);
}
