/*
 * Immutable value holding the three ids of one enrollment and writing them as a JSON object under
 * the keys id, primaryId and secondaryId.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One enrollment: experiment id, variant id and a third id; -1 means unknown.
 */
class Filter {
    private final long id;
    private final long primaryId;
    private final long secondaryId;

    Filter(long id, long primaryId, long secondaryId) {
        this.id = id;
        this.primaryId = primaryId;
        this.secondaryId = secondaryId;
    }

    long getId() {
        return id;
    }

    long getPrimaryId() {
        return primaryId;
    }

    long getSecondaryId() {
        return secondaryId;
    }

    JSONObject toJson() throws JSONException {
        JSONObject object = new JSONObject();
        object.put("id", id);
        // Values are written as they are, so an unknown -1 is sent as -1 rather than left out.
        object.put("primaryId", primaryId);
        object.put("secondaryId", secondaryId);
        return object;
    }
}
