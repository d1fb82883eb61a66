package com.apptimize;

import java.util.List;
import java.util.Map;

// One sync result: the rules by id, the rules still pending and the stamp it was made at.
public class Callback {
    private final Map<Long, Rule> rulesById;
    private final List<Rule> pendingRules;
    private final long stamp;

    public Callback(Map<Long, Rule> rulesById, List<Rule> pendingRules, long stamp) {
        this.rulesById = rulesById;
        this.pendingRules = pendingRules;
        this.stamp = stamp;
    }

    public List<Rule> getPendingRules() {
        return pendingRules;
    }

    public Map<Long, Rule> getRulesById() {
        return rulesById;
    }

    public long getStamp() {
        return stamp;
    }
}
