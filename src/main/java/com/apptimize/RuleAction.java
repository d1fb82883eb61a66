package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What a rule of a legacy spec does.
 */
public interface RuleAction {
    JSONObject toJson() throws JSONException;
}
