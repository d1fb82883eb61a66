/*
 * Converts between org.json trees and plain Java collections in both directions. unwrap and
 * toMap/toList recurse into arrays and objects, giving Lists and HashMaps with Integers widened to
 * Long and JSON null turned into Java null. wrap and toJsonObject/toJsonArray reverse this for
 * Maps and Collections. The typed-map helpers filter an object's direct values by class without
 * recursing, and jsonEquals compares two values after unwrapping both.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtil {
    /**
     * Used only as the NullPointerException message when toJsonObject meets a null map key.
     */
    private static final String nullKeyMessage;

    static {
        nullKeyMessage = decode("");
    }

    // XOR-decodes a string embedded in this class
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 6;
                    break;
                case 1:
                    mask = 16;
                    break;
                case 2:
                    mask = 13;
                    break;
                case 3:
                    mask = 54;
                    break;
                default:
                    mask = 101;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

    public static Object unwrap(Object obj) throws JSONException {
        if (obj instanceof JSONArray) {
            return toList((JSONArray) obj);
        }

        if (obj instanceof JSONObject) {
            return toMap((JSONObject) obj);
        }

        // Widening means a JSON 5 becomes 5L, so values parsed as Integer and as Long compare
        // equal once unwrapped.
        if (obj instanceof Integer) {
            return (long) ((int) obj);
        }

        // Checked after the container cases so that only the JSONObject.NULL sentinel turns into
        // Java null.
        if (JSONObject.NULL.equals(obj)) {
            return null;
        }

        return obj;
    }

    public static List<Object> toList(JSONArray input) throws JSONException {
        List<Object> result = new ArrayList<>();

        for (int i = 0; i < input.length(); i++) {
            result.add(unwrap(input.get(i)));
        }

        return result;
    }

    public static Map<Object, Object> toMap(JSONObject input) throws JSONException {
        Map<Object, Object> result = new HashMap<>();

        for (Iterator<?> it = input.keys(); it.hasNext(); ) {
            String key = (String) it.next();
            if (key == null) {
                continue;
            }
            Object obj = input.get(key);
            if (obj == null) {
                continue;
            }

            // Each value is unwrapped recursively, so nested objects become nested HashMaps.
            result.put(key, unwrap(input.get(key)));
        }

        return result;
    }

    public static Map<String, Object> toStringMap(JSONObject input) {
        return toTypedMap(input, Object.class);
    }

    /**
     * Entries whose value is not an instance of clazz are dropped silently, and kept values are
     * not unwrapped; with Object.class, JSONObject.NULL and nested JSON values pass through as
     * they are.
     */
    public static <T> Map<String, T> toTypedMap(JSONObject input, Class<T> clazz) {
        Map<String, T> result = new HashMap<>();
        for (Iterator<?> it = input.keys(); it.hasNext(); ) {
            String key = (String) it.next();
            Object obj = input.opt(key);
            if (clazz.isInstance(obj)) {
                result.put(key, clazz.cast(obj));
            }
        }
        return result;
    }

    public static <T> Map<String, T> getTypedMap(String fieldName, JSONObject json, Class<T> clazz) throws JSONException {
        // An absent field yields an empty mutable map, but a present non-object value makes
        // getJSONObject throw.
        if (!json.has(fieldName)) {
            return new HashMap<>();
        }

        return toTypedMap(json.getJSONObject(fieldName), clazz);
    }

    public static JSONObject toJsonObject(Map<?, ?> map) throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            // The cast means any non-String key throws ClassCastException before the null check is
            // reached.
            String key = (String) entry.getKey();
            if (key == null) {
                throw new NullPointerException(nullKeyMessage);
            }
            json.put(key, wrap(entry.getValue()));
        }

        return json;
    }

    public static JSONArray toJsonArray(Collection<Object> collection) throws JSONException {
        JSONArray array = new JSONArray();
        for (Object o : collection) {
            array.put(wrap(o));
        }

        return array;
    }

    private static Object wrap(Object obj) throws JSONException {
        // Collections and Maps are converted recursively; any other value is handed to org.json
        // unchanged.
        if (obj instanceof Collection) {
            return toJsonArray((Collection<Object>) obj);
        } else if (obj instanceof Map) {
            return toJsonObject((Map<?, ?>) obj);
        } else {
            return obj;
        }
    }

    public static boolean jsonEquals(Object a, Object b) throws JSONException {
        // Unwrapping both sides first lets a JSONObject compare equal to an equivalent Map.
        return ObjectComparator.deepEquals(unwrap(a), unwrap(b));
    }
}
