/*
 * Test value that also records the test name and the name of the variant method to run. Its JSON
 * is the base TestValue object with those two names added.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/** A test value that names the variant method of a code-block test to run. */
class OverrideTestEntry extends TestValue {
    private final String testName;
    private final String methodName;

    OverrideTestEntry(String testName, String methodName, boolean usesDefault, Object value, String type) {
        // The parent takes type, value and usesDefault, in an order different from this
        // constructor's parameters.
        super(type, value, usesDefault);
        this.testName = testName;
        this.methodName = methodName;
    }

    String getMethodName() {
        return methodName;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        // The base fields are written first; if the two name keys are also set by the parent,
        // these puts replace them.
        JSONObject json = super.toJson();
        json.put(KEY_TEST_NAME, testName);
        json.put(KEY_METHOD_NAME, methodName);
        return json;
    }
}
