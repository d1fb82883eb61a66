/*
 * Event record. create() returns a builder tagged EVENT_RECORD, and the constructor reads the
 * name, kind and properties from it. putFields adds them after the common fields.
 */
package com.apptimize;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Record of a tracked event: name, kind and properties.
 */
class EventRecord extends Debug {
    private final String name;
    private final EventKind event;
    private final Map<String, Object> metadata;

    static BaseRequestBuilder<?> create() {
        return new SimpleBuilder(RecordType.EVENT_RECORD);
    }

    protected EventRecord(BaseRequestBuilder<?> builder) {
        super(builder);
        this.name = BaseRequestBuilder.userIdOf(builder);
        this.event = BaseRequestBuilder.eventOf(builder);
        this.metadata = BaseRequestBuilder.metadataOf(builder);
    }

    @Override
    protected void putFields(JSONObject object) throws JSONException {
        object.put("name", name);
        // The kind is written under its getKey() name; a null kind or property map leaves its key
        // out.
        if (event != null) {
            object.put("event", event.getKey());
        }
        if (metadata != null) {
            object.put("metadata", new JSONObject(metadata));
        }
    }
}
