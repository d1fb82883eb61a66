/*
 * Stores a ticket per id, the token recorded when each ticket was set, and an optional pushed id
 * set guarded by its own token; every method synchronizes on the instance. The getters return
 * copies, so callers cannot change the internal maps or set. update ignores sets whose token is
 * older than the last one accepted, and add reports whether a ticket changed. toJson and load
 * round-trip all of this state; load starts from empty and skips entries it cannot parse.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** ChecksumRegistry's state: audience tickets by id (with the time they were set) and the last pushed id set. */
final class TicketStore {
    private static final String ENTRIES = "entries";
    private static final String TIMES = "times";
    private static final String PENDING = "pending";
    private static final String TOKEN = "token";

    private final Map<Long, Long> entries = new HashMap<>();
    private final Map<Long, Long> times = new HashMap<>();
    private Set<Long> pending;
    /**
     * MIN_VALUE lets the first update accept any token.
     */
    private long pendingToken = Long.MIN_VALUE;

    synchronized Map<Long, Long> getEntries() {
        return new HashMap<>(entries);
    }

    synchronized Set<Long> getPending() {
        return pending == null ? null : new HashSet<>(pending);
    }

    /** Replaces the pushed set unless the token is older than the current one; true if it changed. */
    synchronized boolean update(Set<Long> ids, long token) {
        // An equal token is accepted, so a later update with the same token still replaces the
        // set.
        if (token < pendingToken) {
            return false;
        }
        Set<Long> next = ids == null ? null : new HashSet<>(ids);
        // changed is true when exactly one side is null or the contents differ. For example,
        // pending {1,2} with ids {2,1} gives false, and a null pending with an empty ids set gives
        // true.
        boolean changed = next == null ? pending != null : !next.equals(pending);
        pending = next;
        pendingToken = token;
        return changed;
    }

    /** Records the ticket of an id; true if it is new. */
    synchronized boolean add(long id, long ticket, long token) {
        Long old = entries.get(id);
        // old is unboxed to compare values. When the ticket is the same, false is returned and its
        // time is not refreshed.
        if (old != null && old == ticket) {
            return false;
        }
        entries.put(id, ticket);
        // The stored time is the token argument.
        times.put(id, token);
        return true;
    }

    synchronized boolean contains(long id) {
        return entries.containsKey(id);
    }

    synchronized JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(ENTRIES, toJson(entries));
        json.put(TIMES, toJson(times));
        if (pending != null) {
            JSONArray array = new JSONArray();
            for (Long id : pending) {
                array.put(id.longValue());
            }
            json.put(PENDING, array);
            // The token is written only together with a pending set, and load reads it only in
            // that case.
            json.put(TOKEN, pendingToken);
        }
        return json;
    }

    /** Replaces the content with the stored JSON; null clears it. */
    synchronized void load(JSONObject json) {
        // All state is reset first, so a null or partial JSON leaves nothing from before.
        entries.clear();
        times.clear();
        pending = null;
        pendingToken = Long.MIN_VALUE;
        if (json == null) {
            return;
        }
        fromJson(json.optJSONObject(ENTRIES), entries);
        fromJson(json.optJSONObject(TIMES), times);
        JSONArray array = json.optJSONArray(PENDING);
        if (array != null) {
            pending = new HashSet<>();
            for (int i = 0; i < array.length(); i++) {
                // optLong gives 0 for an element that is not a number.
                pending.add(array.optLong(i));
            }
            pendingToken = json.optLong(TOKEN, Long.MIN_VALUE);
        }
    }

    private static JSONObject toJson(Map<Long, Long> map) throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<Long, Long> entry : map.entrySet()) {
            // JSON object keys must be strings, so the ids are written as decimal text and parsed
            // back with Long.valueOf.
            json.put(String.valueOf(entry.getKey()), entry.getValue().longValue());
        }
        return json;
    }

    private static void fromJson(JSONObject json, Map<Long, Long> into) {
        if (json == null) {
            return;
        }
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            try {
                // A key that is not a number, or a value that is not a long, is logged and
                // skipped, and the other entries still load.
                into.put(Long.valueOf(key), json.getLong(key));
            } catch (NumberFormatException | JSONException e) {
                Logger.warn(TicketStore.class.getSimpleName(), "skipped stored entry " + key, e);
            }
        }
    }
}
