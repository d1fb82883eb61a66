package com.apptimize;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/** Reads the values a variant sets into TestValues (shared by the result and default passes). */
final class ValueReader {
    private ValueReader() {
    }

    /** Puts each of the variant's values under its key; values that do not parse are logged and skipped. */
    static void readInto(Variant variant, Map<String, TestValue> into, Map<String, Long> metadata, ConfigSource src) {
        JSONObject values = variant.getValues();
        for (Iterator<String> keys = values.keys(); keys.hasNext(); ) {
            String key = keys.next();
            try {
                into.put(key, (TestValue) Constants.parse(values.getJSONObject(key), src));
                if (metadata != null) {
                    metadata.put(key, variant.getVariantId());
                }
            } catch (Exception e) {
                Logger.warn(ValueReader.class.getSimpleName(), "skipped value " + key, e);
            }
        }
    }
}
