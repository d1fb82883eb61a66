package com.apptimize;

import org.json.JSONObject;

/**
 * One entry of a targeting request.
 */
class TargetingEntry {
    private final JSONObject json;

    TargetingEntry(JSONObject json) {
        this.json = json;
    }

    JSONObject toJson() {
        return json;
    }
}
