/*
 * Immutable value of a test or variable that converts to and from JSON. fromJson chooses the class
 * from the keys present: a methodName key gives an OverrideTestEntry, otherwise a variety key
 * gives a StringTestValue, otherwise a plain TestValue.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The value a test or variable has in the current state: its type, the value itself,
 * or whether the host's default applies.
 */
public class TestValue {
    static final String KEY_TYPE = "type";
    static final String KEY_VALUE = "value";
    static final String KEY_USES_DEFAULT = "usesDefault";
    static final String KEY_VARIETY = "variety";
    static final String KEY_TEST_NAME = "testName";
    static final String KEY_METHOD_NAME = "methodName";

    private final String type;
    private final Object value;
    private final boolean usesDefault;

    TestValue(String type, Object value, boolean usesDefault) {
        this.type = type;
        this.value = value;
        this.usesDefault = usesDefault;
    }

    /** Builds the value of its JSON (the inverse of {@link #toJson()}). */
    static TestValue fromJson(JSONObject json) {
        String type = json.optString(KEY_TYPE, null);
        // isNull is checked first so that a JSON null becomes a Java null rather than
        // JSONObject.NULL.
        Object value = json.isNull(KEY_VALUE) ? null : json.opt(KEY_VALUE);
        boolean usesDefault = json.optBoolean(KEY_USES_DEFAULT, false);
        // methodName is checked before variety, so an object that has both keys becomes an
        // OverrideTestEntry.
        if (json.has(KEY_METHOD_NAME)) {
            return new OverrideTestEntry(json.optString(KEY_TEST_NAME, null), json.optString(KEY_METHOD_NAME, null),
                    usesDefault, value, type);
        }
        if (json.has(KEY_VARIETY)) {
            return new StringTestValue(type, value, usesDefault, json.optString(KEY_VARIETY, null));
        }
        return new TestValue(type, value, usesDefault);
    }

    public String getType() {
        return type;
    }

    public Object getValue() {
        return value;
    }

    public boolean usesDefault() {
        return usesDefault;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(KEY_TYPE, type);
        // A null value is written as JSONObject.NULL so the key stays; org.json's put with a null
        // value would remove the key. Only the three base keys are written here.
        json.put(KEY_VALUE, value == null ? JSONObject.NULL : value);
        json.put(KEY_USES_DEFAULT, usesDefault);
        return json;
    }
}
