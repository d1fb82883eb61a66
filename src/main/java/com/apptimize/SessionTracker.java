package com.apptimize;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Results of the current session that are uploaded: the assignment rules of the last
 * evaluation, the variants the user ran and the metric values. Each change moves the
 * stamp on; {@link #getSentStamp()} is the stamp of the last results that were sent.
 */
public class SessionTracker {
    private static final String TAG = SessionTracker.class.getSimpleName();
    private static final String KEY_STATE = "session";
    private static final String KEY_ID = "id";
    private static final String KEY_VARIANTS = "variants";
    private static final String KEY_METRICS = "metrics";
    private static final String KEY_SENT = "sent";

    private final SharedPreferences prefs;
    private final String sessionId;
    private Map<Long, Rule> rules = new HashMap<>();
    private List<Rule> pendingRules = new ArrayList<>();
    private final Set<Long> variantIds = new HashSet<>();
    private final Map<String, Double> metrics = new HashMap<>();
    private long stamp;
    private long sentStamp;
    private boolean stopped;

    public SessionTracker(Context context) {
        this.prefs = context == null ? null : context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        this.sessionId = UUID.randomUUID().toString();
        this.sentStamp = System.currentTimeMillis();
        this.stamp = sentStamp;
    }

    public String getSessionId() {
        return sessionId;
    }

    /** The current session results. */
    public synchronized Callback getResults() {
        return new Callback(new HashMap<>(rules), new ArrayList<>(pendingRules), stamp);
    }

    /** Stamp of the last results that were sent. */
    public synchronized long getSentStamp() {
        return sentStamp;
    }

    /** Keeps the rules of the last evaluation. */
    public synchronized void setRules(Map<Long, Rule> rulesById, List<Rule> pending) {
        this.rules = new HashMap<>(rulesById);
        this.pendingRules = new ArrayList<>(pending);
        changed();
    }

    /** The user ran the variant. */
    public synchronized void addVariant(long variantId) {
        if (variantIds.add(variantId)) {
            changed();
        }
    }

    /** Adds to a metric. */
    public synchronized void incrementMetric(String metric, double delta) {
        Double value = metrics.get(metric);
        metrics.put(metric, (value == null ? 0.0 : value) + delta);
        changed();
    }

    /** Sets a metric. */
    public synchronized void setMetric(String metric, double value) {
        metrics.put(metric, value);
        changed();
    }

    /** The given results were uploaded. */
    public synchronized void markSent(Callback sent) {
        if (sent.getStamp() > sentStamp) {
            sentStamp = sent.getStamp();
        }
    }

    synchronized Set<Long> getVariantIds() {
        return new HashSet<>(variantIds);
    }

    /** The metric values as JSON; a metric recorded without a name is written under "null". */
    synchronized JSONObject getMetrics() throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, Double> metric : metrics.entrySet()) {
            json.put(String.valueOf(metric.getKey()), metric.getValue());
        }
        return json;
    }

    /** Stops tracking; the results are written once more. */
    public synchronized void stop() {
        persist();
        stopped = true;
    }

    /** Writes the variants and metrics of this session to storage. */
    public synchronized void persist() {
        if (prefs == null || stopped) {
            return;
        }
        try {
            JSONObject state = new JSONObject();
            state.put(KEY_ID, sessionId);
            state.put(KEY_VARIANTS, new JSONArray(variantIds));
            state.put(KEY_METRICS, getMetrics());
            state.put(KEY_SENT, sentStamp);
            prefs.edit().putString(KEY_STATE, state.toString()).apply();
        } catch (JSONException e) {
            Logger.error(TAG, "persist failed", e);
        }
    }

    private void changed() {
        long now = System.currentTimeMillis();
        stamp = now > stamp ? now : stamp + 1;
    }
}
