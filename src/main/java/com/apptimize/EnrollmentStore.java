/*
 * Keeps, per variant id, the time of its first recorded enrollment and the set of phases it was
 * enrolled in. Both maps are read from one JSON string in SharedPreferences at construction, and
 * the whole state is rewritten after each change. With a null context nothing is loaded or saved.
 * Every accessor is synchronized on the store.
 */
package com.apptimize;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Persisted record of each variant's first enrollment time and of the phases the user took part in.
 */
public class EnrollmentStore {
    private static final String TAG = EnrollmentStore.class.getSimpleName();
    private static final String KEY_STATE = "enrollments";
    private static final String KEY_FIRST = "first";
    private static final String KEY_PHASES = "phases";

    private final SharedPreferences prefs;
    private final Map<Long, Long> firstEnrollment = new HashMap<>();
    private final Map<Long, Set<Integer>> phases = new HashMap<>();

    public EnrollmentStore(Context context) {
        this.prefs = context == null ? null : context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        load();
    }

    /** Keeps only the records of the variants the new state still enrolls. */
    synchronized void retainEnrolled(Scope state) {
        if (state == null) {
            return;
        }
        Set<Long> enrolled = state.getEnrolledIds();
        // The non-short-circuit | runs both retainAll calls; with || the phases map would stay
        // unpruned whenever the first map changed. One save covers both.
        if (firstEnrollment.keySet().retainAll(enrolled) | phases.keySet().retainAll(enrolled)) {
            save();
        }
    }

    /** Records an enrollment; true when it is the first one of that variant in that phase. */
    synchronized boolean recordEnrollment(long id, int phase) {
        Set<Integer> seen = phases.get(id);
        if (seen == null) {
            seen = new HashSet<>();
            phases.put(id, seen);
        }
        // Example: a first call (7, 1) adds phase 1, stores the current time, saves and returns
        // true. A repeat of (7, 1) returns false without saving. A call (7, 2) returns true but
        // keeps the original time.
        boolean first = seen.add(phase);
        if (!firstEnrollment.containsKey(id)) {
            firstEnrollment.put(id, System.currentTimeMillis());
            first = true;
        }
        if (first) {
            save();
        }
        return first;
    }

    /** First enrollment time (ms) per variant id. */
    synchronized Map<Long, Long> getFirstEnrollmentTimes() {
        // Returns a copy, so callers cannot change the stored times.
        return new HashMap<>(firstEnrollment);
    }

    /** Whether the user took part in the variant. */
    synchronized boolean isParticipant(Long id) {
        Set<Integer> seen = phases.get(id);
        return seen != null && !seen.isEmpty();
    }

    private void load() {
        String stored = prefs == null ? null : prefs.getString(KEY_STATE, null);
        if (stored == null) {
            return;
        }
        try {
            JSONObject state = new JSONObject(stored);
            for (Iterator<String> keys = state.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // A key that is not a number throws NumberFormatException. Any failure stops
                // loading, keeping whatever was read before it.
                Long id = Long.valueOf(key);
                JSONObject entry = state.getJSONObject(key);
                firstEnrollment.put(id, entry.getLong(KEY_FIRST));
                Set<Integer> seen = new HashSet<>();
                // A record without a phases array loads with an empty set, so isParticipant is
                // false for it.
                JSONArray list = entry.optJSONArray(KEY_PHASES);
                for (int index = 0; list != null && index < list.length(); index++) {
                    seen.add(list.getInt(index));
                }
                phases.put(id, seen);
            }
        } catch (JSONException | NumberFormatException e) {
            Logger.error(TAG, "load failed", e);
        }
    }

    private void save() {
        if (prefs == null) {
            return;
        }
        try {
            JSONObject state = new JSONObject();
            for (Map.Entry<Long, Long> entry : firstEnrollment.entrySet()) {
                JSONObject record = new JSONObject();
                record.put(KEY_FIRST, entry.getValue());
                Set<Integer> seen = phases.get(entry.getKey());
                // Each id becomes a key holding its first time and its phase array; apply() writes
                // the preferences asynchronously.
                record.put(KEY_PHASES, new JSONArray(seen == null ? new HashSet<Integer>() : seen));
                state.put(String.valueOf(entry.getKey()), record);
            }
            prefs.edit().putString(KEY_STATE, state.toString()).apply();
        } catch (JSONException e) {
            Logger.error(TAG, "save failed", e);
        }
    }
}
