package com.apptimize;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses the items of a config group: one item per key of the group object, except the segments key.
 */
final class ItemParser {
    private ItemParser() {
    }

    static List<JsonItem> parseItems(JSONObject group) throws JSONException {
        List<JsonItem> items = new ArrayList<>();
        for (Iterator<String> it = group.keys(); it.hasNext(); ) {
            String key = it.next();
            if (key.equals(ConfigGroup.STRINGS[0]) || key.equals(ConfigGroup.STRINGS[1])) {
                continue;
            }
            items.add(new PropertySpec(new JSONObject().put(key, group.get(key))));
        }
        return items;
    }
}
