/*
 * Groups an audience, targeting conditions, schedule rules, variants, variant assigners and
 * optional settings parsed from one JSON bundle, and can write them back to JSON. fromJson reads
 * each part with its own parser and passes the same ConfigSource to the conditions, rules,
 * variants and assigners. toJson follows the same order but leaves out empty lists, an audience
 * with no items and null settings. As a RuleSource it exposes the two condition lists, and as a
 * Node it lets a visitor reach the variants and assigners as children.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfigBundle implements RuleSource, Node {
    private final List<Variant> actions;
    private final Audience audience;
    private final Conditions conditions;
    private final RuleSet schedule;
    private final Settings settings;
    private final List<VariantAssigner> triggers;
    /**
     * Eight JSON keys built at class load: fromJson looks up entries 0 to 3, while toJson writes
     * with entries 4 to 7.
     */
    private static final String[] keys = new String[8];

    static {
        // Decodes the key strings in order.
        String[] encoded = {"", "", "", "", "", "", "", ""};
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            for (int i = 0; i < chars.length; i++) {
                // Each character is XORed with one of five values, chosen by its position modulo
                // 5.
                chars[i] = (char) (chars[i] ^ (i % 5 != 0 ? i % 5 != 1 ? i % 5 != 2 ? i % 5 != 3 ? 63 : 53 : 16 : 86 : 101));
            }
            keys[n] = new String(chars).intern();
        }
    }

    private ConfigBundle(Audience audience, Conditions conditions, RuleSet schedule, List<Variant> actions, List<VariantAssigner> triggers, Settings settings) {
        this.audience = audience;
        this.conditions = conditions;
        this.schedule = schedule;
        this.actions = actions;
        this.triggers = triggers;
        this.settings = settings;
    }

    public static ConfigBundle fromJson(JSONObject bundle, ConfigSource source) throws JSONException {
        // A bundle without the audience array gets the default audience, so the audience field is
        // never null.
        Audience audience = Audience.createDefault();
        JSONArray audienceJson = bundle.optJSONArray(keys[2]);
        if (audienceJson != null) {
            audience = Audience.fromJson(audienceJson);
        }
        // Conditions and rules are parsed from the whole bundle object, not from a nested entry.
        Conditions conditionRules = Conditions.fromJson(bundle, source);
        RuleSet scheduleRules = RuleSet.fromJson(bundle, source);
        List<Variant> actions = new ArrayList<>();
        JSONArray actionsJson = bundle.optJSONArray(keys[0]);
        if (actionsJson != null) {
            int i = 0;
            while (true) {
                if (i == actionsJson.length()) {
                    break;
                }
                // getJSONObject throws JSONException if an element is not an object, which aborts
                // the whole parse.
                actions.add(Variant.fromJson(actionsJson.getJSONObject(i), source));
                // When the shared loop flag is nonzero, the loop stops after the first element.
                if (Constants.loopFlag != 0) {
                    break;
                }
                i++;
            }
        }
        List<VariantAssigner> triggers = new ArrayList<>();
        JSONArray triggersJson = bundle.optJSONArray(keys[3]);
        if (triggersJson != null) {
            int i2 = 0;
            while (true) {
                if (i2 == triggersJson.length()) {
                    break;
                }
                triggers.add(VariantAssigner.fromJson(triggersJson.getJSONObject(i2), source));
                if (Constants.loopFlag != 0) {
                    break;
                }
                i2++;
            }
        }
        // Settings stay null when the key is absent, so getSettings can return null.
        Settings settings = null;
        JSONObject settingsJson = bundle.optJSONObject(keys[1]);
        if (settingsJson != null) {
            settings = Settings.fromJson(settingsJson);
        }
        return new ConfigBundle(audience, conditionRules, scheduleRules, actions, triggers, settings);
    }

    public JSONObject toJson() throws JSONException {
        JSONObject bundle = new JSONObject();
        // An audience with no items is not written at all.
        if (!this.audience.getItems().isEmpty()) {
            JSONArray audienceArray = this.audience.toJsonArray();
            bundle.put(keys[6], audienceArray);
        }
        // Conditions and rules write their own keys straight into the same bundle object.
        this.conditions.writeTo(bundle);
        this.schedule.writeTo(bundle);
        // Empty variant and assigner lists produce no key rather than an empty array.
        if (!this.actions.isEmpty()) {
            JSONArray json = new JSONArray();
            for (Variant variant : this.actions) {
                json.put(variant.toJson());
                if (Constants.loopFlag != 0) {
                    break;
                }
            }
            bundle.put(keys[5], json);
        }
        if (!this.triggers.isEmpty()) {
            JSONArray json2 = new JSONArray();
            for (VariantAssigner trigger : this.triggers) {
                json2.put(trigger.toJson());
                if (Constants.loopFlag != 0) {
                    break;
                }
            }
            bundle.put(keys[7], json2);
        }
        if (this.settings != null) {
            bundle.put(keys[4], this.settings.toJson());
        }
        return bundle;
    }

    @Override // com.apptimize.RuleSource
    public List<Condition> getTargeting() {
        return this.conditions.getConditions();
    }

    @Override // com.apptimize.RuleSource
    public List<Condition> getRules() {
        return this.schedule.getConditions();
    }

    public Audience getAudience() {
        return this.audience;
    }

    public List<Variant> getActions() {
        return this.actions;
    }

    public List<VariantAssigner> getTriggers() {
        return this.triggers;
    }

    public Settings getSettings() {
        return this.settings;
    }

    @Override // com.apptimize.Node
    public boolean accept(Acceptor visitor) {
        return visitor.accept(this);
    }

    @Override // com.apptimize.Node
    public List<Node> getChildren() {
        List<Node> result = new ArrayList<>();
        // Children list the variants first, then the assigners, and the returned list cannot be
        // modified.
        result.addAll(getActions());
        result.addAll(getTriggers());
        return Collections.unmodifiableList(result);
    }
}
