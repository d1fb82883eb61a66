package com.apptimize;

import org.json.JSONObject;

import java.util.Iterator;

/**
 * Config item "set property KEY to VALUE", built from a one-entry object {KEY: VALUE}.
 */
public class PropertySpec extends ItemBase {
    private static final String TYPE = PropertySpec.class.getSimpleName();

    private final String key;
    private final Object value;

    public PropertySpec(JSONObject item) {
        super(item);
        Iterator<String> keys = item.keys();
        key = keys.hasNext() ? keys.next() : null;
        value = key != null ? item.opt(key) : null;
    }

    @Override
    public String getKey() {
        return key;
    }

    /** @return the JSON value (String, Number, Boolean, JSONObject, JSONArray) */
    public Object getValue() {
        return value;
    }

    @Override
    public String getType() {
        return TYPE;
    }

    /** A property item is bound to no event; its event name is its type. */
    @Override
    public String getEventName() {
        return TYPE;
    }
}
