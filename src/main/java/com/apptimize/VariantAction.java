/*
 * A rule action holding the variants read, in array order, from the variants array of its JSON and
 * written back under the same key by toJson; the list is exposed read-only.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A rule action that picks among variants.
 */
public class VariantAction implements RuleAction {
    private static final String VARIANTS = "variants";

    private final List<Variant> variants;

    private VariantAction(List<Variant> variants) {
        // Wraps the caller's list without copying it; fromJson keeps no other reference, so the
        // view cannot change underneath.
        this.variants = Collections.unmodifiableList(variants);
    }

    /**
     * The variants array is required (getJSONArray throws when it is missing), and a malformed
     * element aborts the whole parse rather than being skipped; an empty array yields an action
     * with no variants.
     */
    static VariantAction fromJson(JSONObject o, ConfigSource src) throws JSONException {
        List<Variant> variants = new ArrayList<>();
        JSONArray array = o.getJSONArray(VARIANTS);
        for (int i = 0; i < array.length(); i++) {
            variants.add(Variant.fromJson(array.getJSONObject(i), src));
        }
        return new VariantAction(variants);
    }

    public List<Variant> getVariants() {
        return variants;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONArray array = new JSONArray();
        for (Variant variant : variants) {
            array.put(variant.toJson());
        }
        return new JSONObject().put(VARIANTS, array);
    }
}
