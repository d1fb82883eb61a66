/*
 * Config node that keeps a group entry's JSON unchanged and has no children to walk. fromJson
 * ignores the config source, and toJson returns the stored object.
 */
package com.apptimize;

import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A group entry of the config, kept as given.
 */
public class GroupItem implements Node {
    private final JSONObject json;

    private GroupItem(JSONObject json) {
        this.json = json;
    }

    public static GroupItem fromJson(JSONObject o, ConfigSource src) throws JSONException {
        // Re-parsing the string gives a separate copy, so later edits to the source object, or to
        // toJson's result, do not reach the stored JSON.
        return new GroupItem(new JSONObject(o.toString()));
    }

    public JSONObject toJson() throws JSONException {
        return new JSONObject(json.toString());
    }

    @Override
    public boolean accept(Acceptor acceptor) {
        return acceptor.accept(this);
    }

    @Override
    public List<Node> getChildren() {
        return Collections.emptyList();
    }
}
