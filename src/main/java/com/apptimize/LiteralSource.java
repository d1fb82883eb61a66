/*
 * A condition value that resolves to its stored string whatever the scope, and writes it back to
 * JSON under one key of Condition.STRINGS.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A condition value that is the literal itself.
 */
class LiteralSource extends ValueSource {
    private static final String TAG = LiteralSource.class.getSimpleName();

    private final String literal;

    LiteralSource(String literal) {
        this.literal = literal;
    }

    @Override
    public Object resolve(EvalScope scope) {
        return literal;
    }

    @Override
    public void writeTo(JSONObject json) throws JSONException {
        json.put(Condition.STRINGS[84], literal);
    }

    /**
     * Only logs at info level; no fallback value is supplied.
     */
    @Override
    public void reportMissing() {
        Logger.info(TAG, "no literal value");
    }
}
