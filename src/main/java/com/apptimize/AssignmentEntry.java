package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

// One entry of the live session's assignments: a test id and the variant it resolves to under the scope.
class AssignmentEntry extends JSONObject {
    private static final String TEST_ID = "testId";
    private static final String VARIANT_ID = "variantId";

    AssignmentEntry(RealtimeSession session, Long testId, TestCase testCase, EvalScope scope) throws JSONException {
        put(TEST_ID, testId == null ? JSONObject.NULL : testId);
        Variant variant = testCase.resolve(scope);
        put(VARIANT_ID, variant == null ? JSONObject.NULL : (Object) variant.getVariantId());
    }
}
