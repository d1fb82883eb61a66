/*
 * Resolves a named condition value from the evaluation scope. Three reserved names map to the
 * scope's time, experiment maps and priority. Any other name is looked up first among the scope's
 * flags, then among its group memberships by namespace, and null comes back when neither holds it.
 * The name is what gets written to JSON, and a missing value is logged at info level.
 */
package com.apptimize;

import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A condition value computed from the scope by a named built-in function; other names read the
 * scope's flags, then its group memberships (namespace -> groups).
 */
class FunctionSource extends ValueSource {
    private static final String TAG = FunctionSource.class.getSimpleName();
    static final String NOW = "now";
    static final String EXPERIMENTS = "experiments";
    static final String PRIORITY = "priority";

    private final String name;

    FunctionSource(String name) {
        this.name = name;
    }

    @Override
    public Object resolve(EvalScope scope) {
        if (NOW.equals(name)) {
            return scope.time();
        }
        if (EXPERIMENTS.equals(name)) {
            return scope.experimentMaps();
        }
        if (PRIORITY.equals(name)) {
            return scope.priority();
        }
        Map<String, Boolean> flags = scope.flags();
        // containsKey is used rather than a null check on get, so a flag present with a null value
        // still wins over a namespace of the same name.
        if (flags != null && flags.containsKey(name)) {
            return flags.get(name);
        }
        Map<String, Set<String>> groups = scope.groups();
        // Returns that namespace's set of group names, or null when the scope has no groups or
        // lacks the namespace.
        return groups == null ? null : groups.get(name);
    }

    @Override
    public void writeTo(JSONObject json) throws JSONException {
        json.put(Condition.STRINGS[85], name);
    }

    @Override
    public void reportMissing() {
        Logger.info(TAG, "no value for function " + name);
    }
}
