package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A condition's value taken from a custom attribute of the evaluation scope. The attribute's
 * name is also the group whose URL template loads it.
 */
class AttributeSource extends ValueSource {
    private final String attribute;

    AttributeSource(String attribute) {
        this.attribute = attribute;
    }

    String getGroup() {
        return attribute;
    }

    @Override
    public Object resolve(EvalScope scope) {
        AttributeStore attributes = scope.attributes();
        if (attributes == null || !attributes.has(attribute)) {
            return null;
        }
        return attributes.lookup(attribute);
    }

    @Override
    public void writeTo(JSONObject json) throws JSONException {
        json.put(Condition.STRINGS[86], attribute);
    }

    @Override
    public void reportMissing() {
        Logger.info(AttributeSource.class.getSimpleName(), attribute);
    }
}
