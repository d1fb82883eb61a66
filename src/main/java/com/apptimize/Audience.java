/*
 * Holds a fixed list of half-open bucket ranges, read from and written back to a JSON array of
 * pairs, and answers whether a bucket falls in any of them.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The audience of a config bundle: bucket ranges [from, to) that select it.
 */
public class Audience {
    private final List<long[]> items;

    private Audience(List<long[]> items) {
        this.items = Collections.unmodifiableList(items);
    }

    public static Audience createDefault() {
        return new Audience(new ArrayList<long[]>());
    }

    /**
     * Each element must be an array of at least two numbers; otherwise getJSONArray or getLong
     * throws JSONException and no Audience is made.
     */
    public static Audience fromJson(JSONArray a) throws JSONException {
        List<long[]> items = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) {
            JSONArray range = a.getJSONArray(i);
            items.add(new long[] {range.getLong(0), range.getLong(1)});
        }
        return new Audience(items);
    }

    public List<long[]> getItems() {
        return items;
    }

    /** True if the bucket falls in one of the ranges. */
    public boolean contains(long bucket) {
        // Half-open check: with range [0, 50], bucket 49 matches and 50 does not; an empty
        // audience matches no bucket.
        for (long[] range : items) {
            if (bucket >= range[0] && bucket < range[1]) {
                return true;
            }
        }
        return false;
    }

    public JSONArray toJsonArray() {
        JSONArray result = new JSONArray();
        for (long[] range : items) {
            result.put(new JSONArray().put(range[0]).put(range[1]));
        }
        return result;
    }
}
