/*
 * Record with an optional secondary label taken from its builder. putFields writes "label" only
 * when one is set, so an unlabeled record has no "label" key at all.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Record with a secondary label (heartbeats carry none).
 */
class Request extends Debug {
    private final String label;

    protected Request(LabeledBuilder<?> builder) {
        super(builder);
        this.label = LabeledBuilder.labelOf(builder);
    }

    @Override
    protected void putFields(JSONObject object) throws JSONException {
        if (label != null) {
            object.put("label", label);
        }
    }
}
