package com.apptimize;

import org.json.JSONException;

/** One persisted value of a PersistedValueRegistry: its key and how to read and restore it. */
public interface ValueCallback<T> {
    String getKey();

    void setValue(T value);

    Object getValue() throws JSONException;

    boolean isDeleted();

    default String getName() {
        return getKey();
    }
}
