package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/** A string test value of a given variety (a string variable's kind). */
class StringTestValue extends TestValue {
    private final String variety;

    StringTestValue(String type, Object value, boolean usesDefault, String variety) {
        super(type, value, usesDefault);
        this.variety = variety;
    }

    String getVariety() {
        return variety;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject json = super.toJson();
        json.put(KEY_VARIETY, variety);
        return json;
    }
}
