/*
 * Named event record with optional parameters. create returns a builder tagged PARAMS_REQUEST; the
 * record copies the builder's name and parameter map, and putFields writes them into the record's
 * JSON.
 */
package com.apptimize;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Record of an event with a name and parameters.
 */
class ParamsRequest extends Debug {
    private final String eventName;
    private final Map<String, Object> params;

    static ParamsBuilder<?> create() {
        return new EventRequestBuilder(RecordType.PARAMS_REQUEST);
    }

    protected ParamsRequest(ParamsBuilder<?> builder) {
        super(builder);
        this.eventName = ParamsBuilder.eventNameOf(builder);
        this.params = ParamsBuilder.paramsOf(builder);
    }

    @Override
    protected void putFields(JSONObject object) throws JSONException {
        object.put("name", eventName);
        if (params != null) {
            // With no parameter map, the record has no "params" entry at all rather than an empty
            // object; otherwise the map is wrapped in a new JSONObject.
            object.put("params", new JSONObject(params));
        }
    }
}
