/*
 * Resolves a named property. A matching device attribute from the evaluation scope wins first.
 * Otherwise sdkVersion, appVersion and appKey come from the SDK context, and any other name gives
 * null.
 */
package com.apptimize;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A condition value naming a property of the device or the SDK context (e.g. versions, compared in
 * dotted-version order).
 */
class ContextSource extends ValueSource {
    private static final String TAG = ContextSource.class.getSimpleName();
    static final String SDK_VERSION = "sdkVersion";
    static final String APP_VERSION = "appVersion";
    static final String APP_KEY = "appKey";

    private final String name;
    private final ConfigSource context;

    ContextSource(String name, ConfigSource context) {
        this.name = name;
        this.context = context;
    }

    @Override
    public Object resolve(EvalScope scope) {
        Map<String, Object> deviceAttributes = scope.deviceAttributes();
        // Uses containsKey, so an attribute present with a null value still wins and yields null.
        if (deviceAttributes != null && deviceAttributes.containsKey(name)) {
            return deviceAttributes.get(name);
        }
        if (context == null) {
            return null;
        }
        if (SDK_VERSION.equals(name)) {
            return context.getSdkVersion();
        }
        if (APP_VERSION.equals(name)) {
            return context.getAppVersion();
        }
        if (APP_KEY.equals(name)) {
            return context.getAppKey();
        }
        return null;
    }

    @Override
    public boolean exists(EvalScope scope) {
        // True for every name, even when resolve gives null.
        return true;
    }

    @Override
    public void writeTo(JSONObject json) throws JSONException {
        // Serializes only the name; the context is not written.
        json.put(Condition.STRINGS[80], name);
    }

    @Override
    public void reportMissing() {
        Logger.info(TAG, "no value for context property " + name);
    }
}
