/*
 * Parses a type-3 experiment definition from a JSONObject, validating it as it goes, and can write
 * it back out with toJson. The constructor reads type, name, priority, tags, rules and overrides
 * in that order, and the first invalid value stops construction with an exception. JSON field
 * names are never written as literals; each is looked up by index in the static keys table, which
 * is filled once when the class loads. getTargets walks the parsed rules and overrides to gather
 * every ConfigGroup that the variants and overrides change.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DefaultExperimentSpec extends ExperimentSpec {

    private final String name;
    private final int type;
    private final int priority;
    private final List<String> tags = new ArrayList<>();
    private final List<ExperimentRule> rules = new ArrayList<>();
    private final List<ExperimentOverride> overrides;

    /**
     * Any failure, including JSONException from a missing or mistyped field and ApiException from
     * a failed check, is rethrown as-is through sneakyThrow rather than wrapped.
     */
    protected DefaultExperimentSpec(JSONObject json, ConfigSource configSource) {
        try {
            type = json.getInt(keys[9]);
            // Only type 3 is accepted here, so anything else fails before any other field is read.
            if (type != 3)
                throw new ApiException(keys[15]);

            name = json.getString(keys[11]);
            if ((name == null) || "".equals(name))
                throw new ApiException(keys[6]);

            priority = json.getInt(keys[14]);
            JSONArray tagArray = json.getJSONArray(keys[12]);
            // Every tag must be a non-empty string, and at least one tag is required, so an empty
            // array fails the size check below.
            for (int i = 0; i != tagArray.length(); ++i) {
                String tag = tagArray.getString(i);
                if ((tag == null) || "".equals(tag))
                    throw new ApiException(keys[10]);
                tags.add(tag);
            }
            if (tags.size() == 0)
                throw new ApiException(keys[8]);

            // The first rules array is required, because getJSONArray throws if it is absent; any
            // optional second set is appended to the same list after it.
            parseRules(rules, json, keys[16], configSource);
            if (json.has(keys[18])) {
                parseRules(rules, json, keys[17], configSource);
            }

            // This is always an empty list rather than null when no overrides are given, so toJson
            // and getTargets can loop over it without a check.
            overrides = new ArrayList<>();
            if (json.has(keys[13])) {
                JSONArray overrideArray = json.getJSONArray(keys[7]);
                for (int j = 0; j < overrideArray.length(); j++) {
                    overrides.add(ExperimentOverride.fromJson(overrideArray.getJSONObject(j)));
                }
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Appends to the caller's list instead of returning a new one, so several arrays can be merged
     * into one rule list in the order they are parsed.
     */
    private static void parseRules(List<ExperimentRule> rules, JSONObject parent, String key, ConfigSource configSource) throws JSONException {
        JSONArray rulesArray = parent.getJSONArray(key);
        for (int i = 0; i != rulesArray.length(); ++i) {
            JSONObject rule = rulesArray.getJSONObject(i);
            rules.add(ExperimentRule.fromJson(rule, configSource));
        }
    }

    public static DefaultExperimentSpec create(JSONObject json, ConfigSource configSource) {
        return new DefaultExperimentSpec(json, configSource);
    }

    @Override
    public JSONObject toJson() {
        // Builds a fresh object on every call; tags, rules and overrides keep their list order,
        // and the overrides array is written even when it is empty.
        try {
        JSONObject json = new JSONObject();

        json.put(keys[2], type);
        json.put(keys[3], name);
        json.put(keys[0], priority);
        JSONArray tagsArray = new JSONArray();
        for (String tag : tags)
            tagsArray.put(tag);
        json.put(keys[4], tagsArray);
        JSONArray rulesArray = new JSONArray();
        for (ExperimentRule rule : rules)
            rulesArray.put(rule.toJson());
        json.put(keys[1], rulesArray);
        JSONArray overridesArray = new JSONArray();
        for (ExperimentOverride override : overrides) {
            overridesArray.put(override.toJson());
        }
        json.put(keys[5], overridesArray);
        return json;
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
    }

    @Override
    public List<ConfigGroup> getTargets() {
        // Duplicates are kept: if two variants change the same group, it appears twice in the
        // returned list.
        List<ConfigGroup> targets = new ArrayList<>();
        for (ExperimentRule rule : getRules()) {
            for (RuleAction action : rule.getActions()) {
                if (action instanceof VariantAction) {
                    for (Variant variance : ((VariantAction) action).getVariants()) {
                        targets.addAll(variance.changes.targets);
                    }
                }
            }
            RuleAction action = rule.getAction();
            if (action instanceof VariantAction) {
                for (Variant variance : ((VariantAction) action).getVariants()) {
                    targets.addAll(variance.changes.targets);
                }
            }
        }

        // Override targets always come after all rule targets.
        for (ExperimentOverride override : overrides) {
            targets.addAll(override.changes.targets);
        }
        return targets;
    }

    @Override
    public int getPriority() {
        return priority;
    }

    @Override
    public List<String> getTags() {
        // Returns a read-only view backed by the field rather than a copy, so callers cannot add
        // tags but still see the stored list.
        return Collections.unmodifiableList(tags);
    }

    public List<ExperimentRule> getRules() {
        return Collections.unmodifiableList(rules);
    }

    // Rethrows any throwable without requiring a throws clause
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Generic erasure makes the cast unchecked, so the original throwable escapes unchanged;
        // the RuntimeException return type only lets callers write throw sneakyThrow(t) to satisfy
        // flow analysis.
        throw (T) thrown;
    }

    // XOR-decodes a string embedded in this class
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            // The mask depends on the position modulo 5, so the same five masks repeat every five
            // characters.
            switch (i % 5) {
                case 0:
                    mask = 5;
                    break;
                case 1:
                    mask = 116;
                    break;
                case 2:
                    mask = 29;
                    break;
                case 3:
                    mask = 23;
                    break;
                default:
                    mask = 121;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        // Interning makes equal keys share a single String instance.
        return new String(chars).intern();
    }

    /**
     * The constructor and toJson refer to JSON field names only by position in this array, so
     * reordering its entries changes which field each read or write uses.
     */
    private static final String[] keys;
    static {
        keys = new String[] {
                decode(""),
                decode(""),
                decode(""),
                decode(""),
                decode(""),
                decode(""),
                decode(""),
                decode(""),
                decode(""),
                decode(""),
                decode(""),
                decode(""),
                decode(""),
                decode(""),
                decode(""),
                decode(""),
                decode(""),
                decode(""),
                decode("")
        };
    }



}
