/*
 * Pairs a list of JSON items with a list of segments, and converts such groups to and from
 * org.json values. fromJson reads items through ItemParser and reads segments from an array stored
 * under STRINGS[1]. fillJson writes segments under STRINGS[0] and lets each item write its own
 * fields into the same object. Static helpers map whole JSON arrays to lists of groups and back,
 * and flatten the items of many groups into one list.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfigGroup {
    public final List<JsonItem> items;
    public final List<Segment> segments;
    public static boolean interrupted;
    public static boolean controlFlag;
    static final String[] STRINGS;

    static {
        String[] strings = new String[2];
        strings[0] = decrypt("");
        strings[1] = decrypt("");
        STRINGS = strings;
    }

    // Decrypt string
    private static String decrypt(String encoded) {
        // Same scheme as the other decoders: each char is XORed with a five-value key that repeats
        // by position, and the result is interned.
        char[] chars = encoded.toCharArray();
        for (int pos = 0; pos < chars.length; pos++) {
            int key;
            switch (pos % 5) {
                case 0:
                    key = 18;
                    break;
                case 1:
                    key = 85;
                    break;
                case 2:
                    key = 95;
                    break;
                case 3:
                    key = 94;
                    break;
                default:
                    key = 67;
                    break;
            }
            chars[pos] = (char) (chars[pos] ^ key);
        }
        return new String(chars).intern();
    }

    public ConfigGroup(List<JsonItem> items, List<Segment> segments) {
        // These are read-only views over the caller's lists, so any later changes the caller makes
        // to those lists still show through.
        this.items = Collections.unmodifiableList(items);
        this.segments = Collections.unmodifiableList(segments);
    }

    public static ConfigGroup fromJson(JSONObject jo) throws JSONException {
        // Items and segments are parsed from the same object; if the segments array is missing,
        // getJSONArray throws JSONException.
        return new ConfigGroup(ItemParser.parseItems(jo), Segment.listFromJson(jo.getJSONArray(STRINGS[1])));
    }

    public void fillJson(JSONObject jo) throws JSONException {
        boolean interrupted = ConfigGroup.interrupted;
        Object groups = Segment.toJsonArray(segments);
        jo.put(STRINGS[0], groups);

        for (JsonItem item: items) {
            item.writeTo(jo);
            if (interrupted) {
                break;
            }
        }
    }

    public JSONObject toJson() throws JSONException {
        // Builds a fresh object on every call, so each result is independent of earlier calls.
        JSONObject jo = new JSONObject();
        fillJson(jo);
        return jo;
    }

    public static List<ConfigGroup> listFromJson(JSONArray ja) throws JSONException {
        boolean interrupted = ConfigGroup.interrupted;
        List<ConfigGroup> result = new ArrayList<ConfigGroup>();
        // Groups keep the array order, and an empty array yields an empty list.
        for (int i = 0; i < ja.length(); ++i) {
            result.add(fromJson(ja.getJSONObject(i)));
            if (interrupted) {
                break;
            }
        }
        return result;
    }

    public static JSONArray toJsonArray(List<ConfigGroup> groups) throws JSONException {
        boolean interrupted = ConfigGroup.interrupted;
        JSONArray result = new JSONArray();
        for (ConfigGroup group: groups) {
            result.put(group.toJson());
            if (interrupted) {
                break;
            }
        }
        return result;
    }

    public static List<JsonItem> flattenItems(List<ConfigGroup> configGroups) {
        boolean interrupted = ConfigGroup.interrupted;
        // Items are concatenated in group order with duplicates kept; the result is a new,
        // modifiable list.
        List<JsonItem> allItems = new ArrayList<JsonItem>();
        for (ConfigGroup configGroup : configGroups) {
            allItems.addAll(configGroup.items);
            if (interrupted) {
                break;
            }
        }
        return allItems;
    }
}
