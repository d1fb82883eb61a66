/*
 * Base of the stored records. A subclass constructor passes a request builder, and its values are
 * copied into final fields. toJson() then builds one JSONObject from the shared fields first and
 * the subclass's own fields second. The static log helpers send debug lines under this class's
 * tag.
 */
package com.apptimize;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One record to store and upload, made from a request builder and turned into JSON.
 */
abstract class Debug {
    static int loopFlag;
    static int mode;

    private static final String TAG = Debug.class.getSimpleName();

    private final Client client;
    private final long intervalMs;
    private final long maxAgeMs;
    private final long sessionStart;
    private final Map<String, Object> extras;
    private final String userId;

    protected Debug(AbstractRequestBuilder<?, ?> builder) {
        this.client = builder.getClient();
        this.intervalMs = builder.getIntervalMs();
        this.maxAgeMs = builder.getMaxAgeMs();
        // sessionStart is filled from the builder's retry count.
        this.sessionStart = builder.getRetryCount();
        this.extras = builder.getExtras();
        this.userId = builder.getLabel();
    }

    protected abstract void putFields(JSONObject object) throws JSONException;

    protected void putCommonFields(JSONObject object) throws JSONException {
        // String.valueOf gives the text null when no client is set, so the type key is always
        // written.
        object.put("type", String.valueOf(client));
        object.put("interval", intervalMs);
        object.put("maxAge", maxAgeMs);
        object.put("sessionStart", sessionStart);
        if (extras != null) {
            object.put("properties", new JSONObject(extras));
        }
        if (userId != null) {
            object.put("userId", userId);
        }
    }

    public JSONObject toJson() throws JSONException {
        JSONObject object = new JSONObject();
        putCommonFields(object);
        // Subclass fields are written last, so a key that a subclass reuses replaces the common
        // value.
        putFields(object);
        return object;
    }

    static void log(String message) {
        Logger.debug(TAG, message);
    }

    static void log(String message, long id) {
        // The id is appended straight after the message, with no separator.
        Logger.debug(TAG, message + id);
    }
}
