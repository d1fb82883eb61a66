package com.apptimize;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

// One item of a ConfigGroup, kept as its JSON entries.
public abstract class JsonItem {
    private final JSONObject json;

    protected JsonItem(JSONObject json) {
        this.json = json;
    }

    // Copies this item's entries into the group's JSON object.
    public void writeTo(JSONObject target) throws JSONException {
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            target.put(key, json.get(key));
        }
    }

    // The action run when the item applies; null for items that only set values.
    public Runnable getAction() {
        return null;
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
