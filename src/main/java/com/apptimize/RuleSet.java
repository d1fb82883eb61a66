package com.apptimize;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The rule condition list of a node; same shape as Conditions, under its own key.
 */
class RuleSet extends Conditions {
    private static final String KEY = "rules";

    private RuleSet(List<Condition> conditions) {
        super(KEY, conditions);
    }

    static RuleSet fromJson(JSONObject owner, ConfigSource src) throws JSONException {
        return new RuleSet(parse(owner, KEY, src));
    }
}
