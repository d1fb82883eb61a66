package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An override of a legacy (format 3) spec: view changes applied regardless of the rules.
 */
public class ExperimentOverride {
    private static final String CHANGES = "changes";

    final ChangeSet changes;

    private ExperimentOverride(ChangeSet changes) {
        this.changes = changes;
    }

    public static ExperimentOverride fromJson(JSONObject o) throws JSONException {
        return new ExperimentOverride(ChangeSet.fromJson(o.optJSONArray(CHANGES)));
    }

    public JSONObject toJson() throws JSONException {
        return new JSONObject().put(CHANGES, changes.toJsonArray());
    }
}
