package com.apptimize;

import java.util.Map;

/** Custom attributes of the user, possibly supplied by the host app. */
public interface AttributeStore {
    /** All custom attributes; may throw a RuntimeException. */
    Map<String, Object> getAll();

    boolean has(String name);

    /** The value of one attribute; may throw a RuntimeException. */
    Object lookup(String name);
}
