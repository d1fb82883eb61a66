/*
 * Rebuilds a Scope from its stored JSON, taking either a JSONObject or any object whose toString
 * is JSON text. The event is required. Data, placeholders, metadata, ids, fields and groups are
 * optional and read as empty when absent. Any JSON, API or cast failure is logged and gives null,
 * the same result as a null input, so an unreadable store never yields a partly filled Scope.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Reads a stored Scope (JSON object or its text); null when nothing usable is stored. */
final class ScopeParser {
    private static final String TAG = ScopeParser.class.getSimpleName();
    private static final String EVENT = "event";
    private static final String DATA = "data";
    private static final String PLACEHOLDERS = "placeholders";
    private static final String METADATA = "metadata";
    private static final String IDS = "ids";
    private static final String FIELDS = "fields";
    private static final String GROUPS = "groups";

    private ScopeParser() {
    }

    static Scope parse(Object stored, ConfigSource src) {
        if (stored == null) {
            return null;
        }
        try {
            JSONObject json = stored instanceof JSONObject ? (JSONObject) stored : new JSONObject(stored.toString());
            // getJSONObject throws when "event" is missing, so a state without an event is
            // unreadable rather than partial.
            ConfigEvent event = ConfigEvent.fromJson(json.getJSONObject(EVENT), src);
            Map<String, TestValue> data = values(json.optJSONObject(DATA), src);
            Map<String, TestValue> placeholders = values(json.optJSONObject(PLACEHOLDERS), src);
            Map<String, Long> metadata = new HashMap<>();
            JSONObject meta = json.optJSONObject(METADATA);
            if (meta != null) {
                for (Iterator<String> keys = meta.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    // A value that cannot be read as a long throws and fails the whole parse, not
                    // just this entry.
                    metadata.put(key, meta.getLong(key));
                }
            }
            Set<Long> ids = new HashSet<>();
            JSONArray idArray = json.optJSONArray(IDS);
            // The null check sits in the loop condition, so a missing array simply leaves the set
            // empty.
            for (int i = 0; idArray != null && i < idArray.length(); i++) {
                ids.add(idArray.getLong(i));
            }
            Set<String> fields = new HashSet<>();
            JSONArray fieldArray = json.optJSONArray(FIELDS);
            for (int i = 0; fieldArray != null && i < fieldArray.length(); i++) {
                fields.add(fieldArray.getString(i));
            }
            JSONArray groupArray = json.optJSONArray(GROUPS);
            // A missing groups array is parsed as an empty array, so the Scope gets a list rather
            // than null.
            List<ConfigGroup> groups = ConfigGroup.listFromJson(groupArray == null ? new JSONArray() : groupArray);
            return new Scope(event, data, placeholders, metadata, ids, fields, groups);
        } catch (JSONException | ApiException | ClassCastException e) {
            Logger.warn(TAG, "stored state unreadable", e);
            return null;
        }
    }

    private static Map<String, TestValue> values(JSONObject json, ConfigSource src) throws JSONException {
        Map<String, TestValue> values = new HashMap<>();
        if (json != null) {
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // Each entry must itself be a JSON object; a scalar makes getJSONObject throw.
                values.put(key, (TestValue) Constants.parse(json.getJSONObject(key), src));
            }
        }
        return values;
    }
}
