package com.apptimize;

import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The view changes of a variant or override: a list of config groups.
 */
public class ChangeSet {
    public final List<ConfigGroup> targets;

    ChangeSet(List<ConfigGroup> targets) {
        this.targets = Collections.unmodifiableList(targets);
    }

    static ChangeSet fromJson(JSONArray groups) throws JSONException {
        return new ChangeSet(groups == null ? Collections.<ConfigGroup>emptyList() : ConfigGroup.listFromJson(groups));
    }

    JSONArray toJsonArray() throws JSONException {
        return ConfigGroup.toJsonArray(targets);
    }
}
