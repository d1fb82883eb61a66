package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/** Persists a ChecksumRegistry's TicketStore as one JSON value. */
class ChecksumStateProvider implements ValueCallback<JSONObject> {
    private static final String KEY = ChecksumStateProvider.class.getSimpleName();

    private final ChecksumRegistry registry;

    ChecksumStateProvider(ChecksumRegistry registry) {
        this.registry = registry;
    }

    @Override
    public String getKey() {
        return KEY;
    }

    @Override
    public void setValue(JSONObject value) {
        registry.state.load(value);
    }

    @Override
    public Object getValue() throws JSONException {
        return registry.state.toJson();
    }

    @Override
    public boolean isDeleted() {
        return false;
    }
}
