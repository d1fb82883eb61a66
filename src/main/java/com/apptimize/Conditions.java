package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The targeting condition list of a node, kept under its own key of the owner's JSON object.
 */
class Conditions {
    private static final String KEY = "targeting";

    private final String key;
    private final List<Condition> conditions;

    Conditions(String key, List<Condition> conditions) {
        this.key = key;
        this.conditions = Collections.unmodifiableList(conditions);
    }

    static Conditions fromJson(JSONObject owner, ConfigSource src) throws JSONException {
        return new Conditions(KEY, parse(owner, KEY, src));
    }

    // Absent key = empty list.
    static List<Condition> parse(JSONObject owner, String key, ConfigSource src) throws JSONException {
        List<Condition> result = new ArrayList<>();
        JSONArray array = owner.optJSONArray(key);
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                result.add(Condition.fromJson(array.getJSONObject(i), src));
            }
        }
        return result;
    }

    List<Condition> getConditions() {
        return conditions;
    }

    void writeTo(JSONObject owner) throws JSONException {
        if (!conditions.isEmpty()) {
            owner.put(key, Condition.toJsonArray(conditions));
        }
    }
}
