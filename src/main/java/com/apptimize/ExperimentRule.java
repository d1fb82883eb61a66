/*
 * Parses a rule from JSON into an unmodifiable list of conditions, a list of actions and an
 * optional single action, and writes it back. Both the listed actions and the single action are
 * built by VariantAction.fromJson with the same config source. toJson always writes the actions
 * array, even when empty, but omits the single action when it is null.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A rule of a legacy (format 3) spec: conditions and the actions taken when they hold.
 */
public class ExperimentRule {
    private static final String CONDITIONS = "conditions";
    private static final String ACTIONS = "actions";
    private static final String ACTION = "action";

    private final List<Condition> conditions;
    private final List<RuleAction> actions;
    private final RuleAction action;

    private ExperimentRule(List<Condition> conditions, List<RuleAction> actions, RuleAction action) {
        // The lists are wrapped as read-only views, so getActions hands callers a list they cannot
        // modify.
        this.conditions = Collections.unmodifiableList(conditions);
        this.actions = Collections.unmodifiableList(actions);
        this.action = action;
    }

    public static ExperimentRule fromJson(JSONObject o, ConfigSource src) throws JSONException {
        List<RuleAction> actions = new ArrayList<>();
        JSONArray array = o.optJSONArray(ACTIONS);
        // A missing "actions" array yields an empty list, not null. An element that is not an
        // object makes getJSONObject throw JSONException, which aborts the whole parse.
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                actions.add(VariantAction.fromJson(array.getJSONObject(i), src));
            }
        }
        JSONObject action = o.optJSONObject(ACTION);
        return new ExperimentRule(Conditions.parse(o, CONDITIONS, src), actions,
                action == null ? null : VariantAction.fromJson(action, src));
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(CONDITIONS, Condition.toJsonArray(conditions));
        JSONArray array = new JSONArray();
        for (RuleAction a : actions) {
            array.put(a.toJson());
        }
        json.put(ACTIONS, array);
        if (action != null) {
            json.put(ACTION, action.toJson());
        }
        return json;
    }

    public List<RuleAction> getActions() {
        return actions;
    }

    public RuleAction getAction() {
        return action;
    }
}
