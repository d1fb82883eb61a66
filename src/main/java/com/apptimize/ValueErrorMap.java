/*
 * A HashMap describing a JSON error for one preference value. The constructor puts the entry's
 * callback key and the exception message under two keys from a static table, and it also keeps the
 * registry, entry and exception as fields.
 */
package com.apptimize;

import java.util.HashMap;

import org.json.JSONException;

class ValueErrorMap extends HashMap<String, Object> {

    final PreferenceEntry valueInfo;
    final JSONException exception;
    final PersistedValueRegistry registry;

    ValueErrorMap(PersistedValueRegistry registry, PreferenceEntry valueInfo, JSONException exception) {
        this.registry = registry;
        this.valueInfo = valueInfo;
        this.exception = exception;

        put(strings[0], valueInfo.callback.getKey());
        // getMessage may return null; HashMap accepts null values, so the entry is still stored.
        put(strings[1], exception.getMessage());
    }

    private static String[] strings = null;

    static {
        {
            final String[] strings = new String[2];
            extract(strings, 0, decode(""));
            extract(strings, 1, decode(""));

            // The table is built in a local array and published only once it is filled, during
            // class initialization and before any constructor can read it.
            ValueErrorMap.strings = strings;
        }
    }

    // Strings are stored XOR-obfuscated with a five-character key.
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; ++i) {
            int key;
            // The key for index i is picked by i % 5, so indices 2 and 7 share a key.
            switch (i % 5) {
                case 0:
                    key = 90;
                    break;
                case 1:
                    key = 84;
                    break;
                case 2:
                    key = 44;
                    break;
                case 3:
                    key = 97;
                    break;
                default:
                    key = 77;
                    break;
            }
            chars[i] ^= key;
        }
        return new String(chars).intern();
    }

    private static void extract(String[] strings, int k, String s) {
        strings[k] = s;
    }

}
