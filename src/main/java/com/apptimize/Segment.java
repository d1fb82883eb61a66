package com.apptimize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// One component of a view path: a map of its attributes (kind, class name, owner class, index).
public class Segment {
    public static final String KEY_KIND = "kind";
    public static final String KEY_CLASS = "class";
    public static final String KEY_OWNER = "owner";
    public static final String KEY_INDEX = "index";

    private final Map<String, Object> attributes;

    public Segment(Map<String, Object> attributes) {
        this.attributes = new HashMap<>(attributes);
    }

    // As a query: -1 when an attribute of this segment differs in the other one,
    // else the number of attributes matched (0 = matches anything).
    public int compare(Segment other, ComparisonOptions options) {
        int matched = 0;
        for (Map.Entry<String, Object> entry : attributes.entrySet()) {
            if (!Bootstrapper.valuesEqual(normalize(entry.getValue()), normalize(other.attributes.get(entry.getKey())))) {
                return -1;
            }
            matched++;
        }
        return matched;
    }

    // JSON numbers may come back as another Number type.
    private static Object normalize(Object value) {
        if (value instanceof Number && !(value instanceof Double || value instanceof Float)) {
            return ((Number) value).longValue();
        }
        return value;
    }

    public static List<Segment> listFromJson(JSONArray array) throws JSONException {
        List<Segment> result = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            result.add(new Segment(JsonUtil.toStringMap(array.getJSONObject(i))));
        }
        return result;
    }

    public static JSONArray toJsonArray(List<Segment> segments) {
        JSONArray array = new JSONArray();
        for (Segment segment : segments) {
            array.put(new JSONObject(segment.attributes));
        }
        return array;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Segment && attributes.equals(((Segment) o).attributes);
    }

    @Override
    public int hashCode() {
        return attributes.hashCode();
    }
}
