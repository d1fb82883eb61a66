package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * A collection of key-value pairs, wrapping a Map of string to object with helpers
 * that let the values be merged or filtered by scope
 */
public class PropertyBag
{
    /**
     * Holds key-values. Each key is qualified with the ConfigScope
     * that generated it
     */
    private Map<String, Object> values;

    /**
     * An unmodifiable copy of values. Exists for efficiency
     * reasons - cachedView should be nulled when its contents are
     * modified
     */
    private Map<String, Object> cachedView = null;

    private static String qualify(ConfigScope scope, String key) {
        return scope.getPrefix() + key;
    }

    PropertyBag() {
        this.values = new HashMap<String, Object>();
    }

    private PropertyBag(Map<String, Object> values) {
        this.values = new HashMap<String, Object>(values);
    }

    static PropertyBag fromJson(JSONObject json) {
        return new PropertyBag(JsonUtil.toStringMap(json));
    }

    static PropertyBag fromPrefixedJson(JSONObject json) {
        Map<String, Object> submap = JsonUtil.toStringMap(json);
        Map<String, Object> fullmap = new HashMap<String, Object>();
        for (Map.Entry<String, Object> entry : submap.entrySet()) {
            fullmap.put(qualify(ConfigScope.DEFAULT, entry.getKey()),
                        entry.getValue());
        }
        return new PropertyBag(fullmap);
    }

    synchronized JSONObject toJson() {
        return new JSONObject(values);
    }

    /**
     * Merges the given values into this store under the given scope. A null
     * value removes the key. Returns whether anything changed.
     */
    synchronized boolean merge(ConfigScope scope, Map<String, Object> other)
    {
        boolean changed = false;
        for (Map.Entry<String, Object> entry : other.entrySet()) {
            String qualifiedKey = qualify(scope, entry.getKey());
            Object newValue = entry.getValue();
            if (!Bootstrapper.valuesEqual(newValue, values.get(qualifiedKey))) {
                if (newValue == null) {
                    values.remove(qualifiedKey);
                } else {
                    values.put(qualifiedKey, newValue);
                }
                changed = true;
            }
        }
        if (changed) {
            cachedView = null;
        }
        return changed;
    }

    /**
     * Removes all keys and values from the data store that are
     * qualified by the given scope
     */
    synchronized void removeKeys(ConfigScope scope) {
        boolean changed = false;
        Iterator<Map.Entry<String, Object>> iter = values.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, Object> entry = iter.next();
            String key = scope.getUnqualifiedKey(entry.getKey());
            if (key != null) {
                changed = true;
                iter.remove();
            }
        }
        if (changed) {
            cachedView = null;
        }
    }

    /**
     * Returns an object from the data store corresponding to a
     * specific ConfigScope. If no value is found null is returned.
     */
    synchronized Object get(ConfigScope scope, String unprefixedKey)
    {
        return values.get(qualify(scope, unprefixedKey));
    }

    /**
     * Return a Map of this data store filtered to contain only
     * values for keys qualified by scope, where each qualified key
     * is mapped to its unqualified equivalent.
     */
    public Map<String, Object> getUnqualified(ConfigScope scope) {
        Map<String, Object> map = new HashMap<String, Object>();
        for (Map.Entry<String, Object> entry : getView().entrySet()) {
            String key = entry.getKey();
            String unqualifiedKey = scope.getUnqualifiedKey(key);
            if (unqualifiedKey != null) {
                map.put(unqualifiedKey, entry.getValue());
            }
        }
        return Collections.unmodifiableMap(map);
    }

    public static EntryFilter createFilter() {
        return new DefaultEntryFilter();
    }

    /** Return a Map of this data store filtered by the given
     * predicate.
     */
    public Map<String, Object> filter(EntryFilter filter) {
        Map<String, Object> map = new HashMap<String, Object>();
        for (Map.Entry<String, Object> entry : getView().entrySet()) {
            if (filter.accepts(entry)) {
                map.put(entry.getKey(), entry.getValue());
            }
        }
        return Collections.unmodifiableMap(map);
    }

    /** The entries whose values are flags (booleans), by qualified key. */
    public Map<String, Boolean> getFlags() {
        Map<String, Boolean> map = new HashMap<String, Boolean>();
        for (Map.Entry<String, Object> entry : getView().entrySet()) {
            if (entry.getValue() instanceof Boolean) {
                map.put(entry.getKey(), (Boolean) entry.getValue());
            }
        }
        return Collections.unmodifiableMap(map);
    }

    /** The attributes stored from the attribute source (scope g), by unqualified key. */
    public Map<String, Object> getDeviceAttributes() {
        return getUnqualified(ConfigScope.g);
    }

    synchronized Map<String, Object> getView() {
        if (cachedView == null) {
            cachedView = Collections.unmodifiableMap(new HashMap<String, Object>(values));
        }
        return cachedView;
    }
}
