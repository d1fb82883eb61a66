/*
 * Holds one parsed conditional view-change group: condition lists read from "any" and "all", and a
 * ConfigGroup read from "group". toJson writes the same three keys back. The lists are exposed
 * read-only, and an absent group becomes an empty ConfigGroup, so toJson and getGroup never meet
 * null. As a Node it is a leaf: it hands itself to the acceptor and reports no children.
 */
package com.apptimize;

import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A conditional view-change group: applied when any of its "any" conditions holds, or all of its
 * "all" conditions (and the config's targeting) hold.
 */
public class SegmentItem implements Node {
    private static final String ANY = "any";
    private static final String ALL = "all";
    private static final String GROUP = "group";

    private final List<Condition> anyConditions;
    private final List<Condition> allConditions;
    private final ConfigGroup group;

    private SegmentItem(List<Condition> anyConditions, List<Condition> allConditions, ConfigGroup group) {
        // unmodifiableList wraps the parsed lists without copying them, so holders of the getters'
        // results cannot add or remove conditions.
        this.anyConditions = Collections.unmodifiableList(anyConditions);
        this.allConditions = Collections.unmodifiableList(allConditions);
        this.group = group;
    }

    public static SegmentItem fromJson(JSONObject o, ConfigSource src) throws JSONException {
        JSONObject group = o.optJSONObject(GROUP);
        // Absent group: an empty one (no changes), so getGroup() is never null.
        return new SegmentItem(Conditions.parse(o, ANY, src), Conditions.parse(o, ALL, src), group == null
                ? new ConfigGroup(Collections.<JsonItem>emptyList(), Collections.<Segment>emptyList())
                : ConfigGroup.fromJson(group));
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(ANY, Condition.toJsonArray(anyConditions));
        json.put(ALL, Condition.toJsonArray(allConditions));
        // group is never null because fromJson substitutes an empty one, so this write cannot fail
        // for a missing group.
        json.put(GROUP, group.toJson());
        return json;
    }

    public List<Condition> getAnyConditions() {
        return anyConditions;
    }

    public List<Condition> getAllConditions() {
        return allConditions;
    }

    public ConfigGroup getGroup() {
        return group;
    }

    @Override
    public boolean accept(Acceptor acceptor) {
        // Returns whatever the acceptor decides for this item; nothing else is visited from here.
        return acceptor.accept(this);
    }

    @Override
    public List<Node> getChildren() {
        // The group is not exposed as a child node, so a traversal stops at this item.
        return Collections.emptyList();
    }
}
