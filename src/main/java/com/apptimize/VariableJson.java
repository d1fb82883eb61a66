/*
 * Builds the JSON description of one variable at construction time. It writes the variable's name,
 * its type, the nested type when there is one, and then the value under a key chosen by the type
 * string. With debugMode off, each value branch returns after writing its one key. Null map values
 * become JSONObject.NULL so that their keys still appear. The four constructor arguments are also
 * kept in final fields, and all key and type strings come from the nine-slot static table.
 */
package com.apptimize;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class VariableJson extends JSONObject {
    /**
     * Throws JSONException from any put, and ClassCastException if the value does not match the
     * cast its type asks for: a List for one type, or a Map with String keys for another.
     */
    VariableJson(RealtimeSession session, ApptimizeVar variable, String type, Object value) throws JSONException {
        this.session = session;
        this.variable = variable;
        this.type = type;
        this.defaultValue = value;

        put(strings[1], VarAccessors.getName(variable));
        put(strings[8], type);

        // The nested-type key is written only when the variable has a nested type, so consumers
        // must handle it being absent.
        if (VarAccessors.getNestedType(variable) != null) {
            put(strings[4], VarAccessors.getNestedType(variable));
        }

        if (value == null) {
            // JSONObject.NULL is used because putting a Java null into an org.json object removes
            // the key instead of storing it.
            put(strings[7], JSONObject.NULL);
            if (!RealtimeSession.debugMode) {
                return;
            }
        }

        if (strings[6].equals(type)) {
            // The List is wrapped in a new JSONArray, so its items become array elements instead
            // of one opaque value.
            put(strings[0], new JSONArray((List) value));
            if (!RealtimeSession.debugMode) {
                return;
            }
        }

        if (strings[2].equals(type)) {
            Map map = (Map) value;
            JSONObject json = new JSONObject();
            // Each map entry is copied into a fresh JSONObject, and a null value becomes
            // JSONObject.NULL so the key survives. For example, {a=1, b=null} becomes
            // {"a":1,"b":null}.
            for (Object item : map.entrySet()) {
                Map.Entry entry = (Map.Entry) item;
                if (entry.getValue() != null) {
                    json.put((String) entry.getKey(), entry.getValue());
                    if (RealtimeSession.debugMode) {
                        json.put((String) entry.getKey(), JSONObject.NULL);
                    }
                } else {
                    json.put((String) entry.getKey(), JSONObject.NULL);
                }
                if (RealtimeSession.debugMode) {
                    break;
                }
            }
            put(strings[3], json);
            if (!RealtimeSession.debugMode) {
                return;
            }
        }

        // Reached for any type that neither branch matched, and the value is stored as given.
        put(strings[5], value);
    }

    final RealtimeSession session;
    final ApptimizeVar variable;
    final String type;
    final Object defaultValue;

    private static final String[] strings;

    // Decodes the string table.
    static {
        // Nine slots are filled in order: the default branch fills slot 0, cases 0 through 7 fill
        // slots 1 through 8, and case 7 ends the loop.
        String[] decoded = new String[9];
        int index = 0;
        String encoded = "";
        int step = -1;
        outer:
        while (true) {
            int current = step;
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int pos = 0;
            boolean ready = length != 1;
            while (true) {
                if (!ready) {
                    int at = pos;
                    while (true) {
                        int key;
                        switch (pos % 5) {
                            case 0:
                                key = 124;
                                break;
                            case 1:
                                key = 114;
                                break;
                            case 2:
                                key = 98;
                                break;
                            case 3:
                                key = 78;
                                break;
                            default:
                                key = 113;
                                break;
                        }
                        chars[at] = (char) (chars[at] ^ key);
                        pos++;
                        if (length != 0) {
                            break;
                        }
                        at = length;
                    }
                    ready = true;
                    continue;
                }
                if (length <= pos) {
                    String value = new String(chars).intern();
                    switch (current) {
                        case 0:
                            decoded[index] = value;
                            index = 2;
                            encoded = "";
                            step = 1;
                            continue outer;
                        case 1:
                            decoded[index] = value;
                            index = 3;
                            encoded = "";
                            step = 2;
                            continue outer;
                        case 2:
                            decoded[index] = value;
                            index = 4;
                            encoded = "";
                            step = 3;
                            continue outer;
                        case 3:
                            decoded[index] = value;
                            index = 5;
                            encoded = "";
                            step = 4;
                            continue outer;
                        case 4:
                            decoded[index] = value;
                            index = 6;
                            encoded = "";
                            step = 5;
                            continue outer;
                        case 5:
                            decoded[index] = value;
                            index = 7;
                            encoded = "";
                            step = 6;
                            continue outer;
                        case 6:
                            decoded[index] = value;
                            index = 8;
                            encoded = "";
                            step = 7;
                            continue outer;
                        case 7:
                            decoded[index] = value;
                            break outer;
                        default:
                            decoded[index] = value;
                            index = 1;
                            encoded = "";
                            step = 0;
                            continue outer;
                    }
                }
                ready = false;
            }
        }
        strings = decoded;
    }
}
