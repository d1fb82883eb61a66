package com.apptimize;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The config's override flags: each is on while all its conditions hold in the last
 * evaluation scope.
 */
public class FlagStore {
    private Map<String, Boolean> flags = new HashMap<>();

    /** Re-evaluates the flags of the given overrides. */
    public synchronized void update(List<OverrideItem> overrides, EvalScope scope) {
        Map<String, Boolean> next = new HashMap<>();
        if (overrides != null) {
            for (OverrideItem override : overrides) {
                boolean on = true;
                for (Condition condition : override.getConditions()) {
                    if (condition == null || !Boolean.TRUE.equals(condition.evaluate(scope))) {
                        on = false;
                        break;
                    }
                }
                next.put(override.getKey(), on);
            }
        }
        flags = next;
    }

    /** The current flags, for the evaluation scope. */
    public synchronized Map<String, Boolean> current() {
        return new HashMap<>(flags);
    }

    /** The current flags. */
    public synchronized Map<String, Boolean> getFlags() {
        return flags;
    }
}
