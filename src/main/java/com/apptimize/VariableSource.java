/*
 * Resolves a condition value by name from the evaluation scope, trying the scope's user attributes
 * first and its attribute store second, and writes itself to JSON as just that name under one of
 * Condition's string keys.
 */
package com.apptimize;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A condition value read from a named user attribute of the scope, else from its custom attributes.
 */
class VariableSource extends ValueSource {
    private static final String TAG = VariableSource.class.getSimpleName();

    private final String name;

    VariableSource(String name) {
        this.name = name;
    }

    @Override
    public Object resolve(EvalScope scope) {
        Map<String, Object> userAttributes = scope.userAttributes();
        // Uses containsKey rather than a null check, so a user attribute mapped to null still wins
        // and returns null without falling through to the store.
        if (userAttributes != null && userAttributes.containsKey(name)) {
            return userAttributes.get(name);
        }
        AttributeStore attributes = scope.attributes();
        if (attributes != null && attributes.has(name)) {
            return attributes.lookup(name);
        }
        // Null when neither source has the name, or when both scope sources are absent.
        return null;
    }

    @Override
    public void writeTo(JSONObject json) throws JSONException {
        json.put(Condition.STRINGS[83], name);
    }

    @Override
    public void reportMissing() {
        Logger.info(TAG, "no value for variable " + name);
    }
}
