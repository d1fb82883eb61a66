/*
 * A Debug record carrying targeting data: the constructor takes the builder's id set and entry
 * list, and putFields writes them as the "ids" and "entries" JSON arrays.
 */
package com.apptimize;

import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Record of targeting ids and entries.
 */
class TargetingRequest extends Debug {
    private final Set<Long> ids;
    private final List<TargetingEntry> entries;

    protected TargetingRequest(TargetingBuilder<?> builder) {
        super(builder);
        this.ids = TargetingBuilder.idsOf(builder);
        this.entries = TargetingBuilder.entriesOf(builder);
    }

    @Override
    protected void putFields(JSONObject object) throws JSONException {
        // Each key is written only when its collection is non-null; an empty collection still
        // gives an empty array.
        if (ids != null) {
            object.put("ids", new JSONArray(ids));
        }
        if (entries != null) {
            JSONArray list = new JSONArray();
            for (TargetingEntry entry : entries) {
                list.put(entry.toJson());
            }
            object.put("entries", list);
        }
    }
}
