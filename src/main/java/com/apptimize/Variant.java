/*
 * Holds one experiment variant read from JSON by fromJson and written back by toJson: its ids,
 * names, type, cycle, phase, optional start time, the raw values object and its ChangeSet. As a
 * node of the config tree it is a leaf: accept hands the variant itself to the acceptor and
 * getChildren is always empty. ValueReader reads the values object through getValues, while
 * collectors read changes.targets directly.
 */
package com.apptimize;

import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One variant of an experiment: its ids and names, the values it sets and its view changes.
 */
public class Variant implements Node {
    private static final String ID = "id";
    private static final String NAME = "name";
    private static final String EXPERIMENT_ID = "experimentId";
    private static final String EXPERIMENT_NAME = "experimentName";
    private static final String EXPERIMENT_TYPE = "experimentType";
    private static final String CYCLE = "cycle";
    private static final String PHASE = "phase";
    private static final String START_TIME = "startTime";
    private static final String VALUES = "values";
    private static final String CHANGES = "changes";

    private final long variantId;
    private final String variantName;
    private final long experimentId;
    private final String experimentName;
    private final String experimentType;
    private final long cycle;
    private final int phase;
    private final Long startTime;
    private final JSONObject values;
    /**
     * Package-visible; collectors in this package read changes.targets without a getter.
     */
    final ChangeSet changes;

    private Variant(long variantId, String variantName, long experimentId, String experimentName,
                    String experimentType, long cycle, int phase, Long startTime, JSONObject values,
                    ChangeSet changes) {
        this.variantId = variantId;
        this.variantName = variantName;
        this.experimentId = experimentId;
        this.experimentName = experimentName;
        this.experimentType = experimentType;
        this.cycle = cycle;
        this.phase = phase;
        this.startTime = startTime;
        this.values = values;
        this.changes = changes;
    }

    /**
     * Only id and experimentId are required, as getLong throws JSONException when either is
     * absent; names and type default to null, cycle to 1, phase to -1, a missing or JSON-null
     * startTime to null and a missing values object to an empty one. The src argument is not used
     * here.
     */
    public static Variant fromJson(JSONObject o, ConfigSource src) throws JSONException {
        JSONObject values = o.optJSONObject(VALUES);
        return new Variant(o.getLong(ID), o.optString(NAME, null), o.getLong(EXPERIMENT_ID),
                o.optString(EXPERIMENT_NAME, null), o.optString(EXPERIMENT_TYPE, null),
                o.optLong(CYCLE, 1L), o.optInt(PHASE, -1),
                o.isNull(START_TIME) ? null : Long.valueOf(o.getLong(START_TIME)),
                values == null ? new JSONObject() : values,
                ChangeSet.fromJson(o.optJSONArray(CHANGES)));
    }

    /**
     * Inverse of fromJson: org.json's put drops a key whose value is null, so null names or start
     * time are simply omitted, and fromJson reads those omissions back as the same nulls.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(ID, variantId);
        json.put(NAME, variantName);
        json.put(EXPERIMENT_ID, experimentId);
        json.put(EXPERIMENT_NAME, experimentName);
        json.put(EXPERIMENT_TYPE, experimentType);
        json.put(CYCLE, cycle);
        json.put(PHASE, phase);
        json.put(START_TIME, startTime);
        // Values are re-parsed from their string form so the output does not share the stored
        // object; an empty values object or empty change list writes no key, which fromJson
        // restores as empty again.
        if (values.length() != 0) {
            json.put(VALUES, new JSONObject(values.toString()));
        }
        if (!changes.targets.isEmpty()) {
            json.put(CHANGES, changes.toJsonArray());
        }
        return json;
    }

    public long getVariantId() {
        return variantId;
    }

    public String getVariantName() {
        return variantName;
    }

    public long getExperimentId() {
        return experimentId;
    }

    public String getExperimentName() {
        return experimentName;
    }

    public String getExperimentType() {
        return experimentType;
    }

    public long getCycle() {
        return cycle;
    }

    /** Phase of the experiment, -1 = none. */
    public int getPhase() {
        return phase;
    }

    /** Start time in ms, or null. */
    public Long getStartTime() {
        return startTime;
    }

    /** The values this variant sets, by key (each a JSON value description). */
    public JSONObject getValues() {
        return values;
    }

    /**
     * Visits only itself; with no children a tree walk always ends at a variant.
     */
    @Override
    public boolean accept(Acceptor acceptor) {
        return acceptor.accept(this);
    }

    @Override
    public List<Node> getChildren() {
        return Collections.emptyList();
    }
}
