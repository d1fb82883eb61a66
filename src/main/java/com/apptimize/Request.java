package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Record with a secondary label (heartbeats carry none).
 */
class Request extends Debug {
    private final String label2;

    protected Request(LabeledBuilder<?> builder) {
        super(builder);
        this.label2 = LabeledBuilder.getLabel2(builder);
    }

    @Override
    protected void putFields(JSONObject object) throws JSONException {
        if (label2 != null) {
            object.put("label", label2);
        }
    }
}
