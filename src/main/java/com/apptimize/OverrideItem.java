/*
 * One override of the config tree, as a leaf node: a key, a list of conditions and a ChangeSet of
 * view changes. fromJson builds it from an object, and toJson writes it back, omitting the changes
 * array when there are no targets. Acceptors visit it through accept, which calls their
 * OverrideItem overload.
 */
package com.apptimize;

import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An override of the config: a named flag that is on while all its conditions hold, with the view
 * changes it brings.
 */
public class OverrideItem implements Node {
    private static final String KEY = "key";
    private static final String CONDITIONS = "conditions";
    private static final String CHANGES = "changes";

    private final String key;
    private final List<Condition> conditions;
    final ChangeSet changes;

    private OverrideItem(String key, List<Condition> conditions, ChangeSet changes) {
        this.key = key;
        // The list is wrapped as unmodifiable, so the getter cannot change it; edits to the list
        // passed in would still show through the wrapper.
        this.conditions = Collections.unmodifiableList(conditions);
        this.changes = changes;
    }

    public static OverrideItem fromJson(JSONObject o, ConfigSource src) throws JSONException {
        // getString throws JSONException when "key" is missing; changes are read with
        // optJSONArray, which yields null for a missing or non-array entry instead of throwing.
        return new OverrideItem(o.getString(KEY), Conditions.parse(o, CONDITIONS, src),
                ChangeSet.fromJson(o.optJSONArray(CHANGES)));
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(KEY, key);
        json.put(CONDITIONS, Condition.toJsonArray(conditions));
        // An empty change set writes no "changes" entry, so toJson followed by fromJson reaches
        // ChangeSet.fromJson with a null array.
        if (!changes.targets.isEmpty()) {
            json.put(CHANGES, changes.toJsonArray());
        }
        return json;
    }

    public String getKey() {
        return key;
    }

    /** All must match for the override to be on. */
    public List<Condition> getConditions() {
        return conditions;
    }

    @Override
    public boolean accept(Acceptor acceptor) {
        return acceptor.accept(this);
    }

    @Override
    public List<Node> getChildren() {
        // An override has no child nodes, so walks end here.
        return Collections.emptyList();
    }
}
