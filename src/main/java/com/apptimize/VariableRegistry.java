package com.apptimize;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

// The ApptimizeVars the app has declared, grouped by name (a name may be declared more than once).
final class VariableRegistry {
    private static final Map<String, List<ApptimizeVar>> variables = new LinkedHashMap<>();

    private VariableRegistry() {
    }

    // Called when a variable is declared.
    static synchronized void register(ApptimizeVar<?> variable) {
        String name = VarAccessors.getName(variable);
        List<ApptimizeVar> declared = variables.get(name);
        if (declared == null) {
            declared = new ArrayList<>();
            variables.put(name, declared);
        }
        declared.add(variable);
    }

    // A snapshot of the declared variables.
    static synchronized Map<String, List<ApptimizeVar>> getVariables() {
        Map<String, List<ApptimizeVar>> copy = new LinkedHashMap<>();
        for (Map.Entry<String, List<ApptimizeVar>> entry : variables.entrySet()) {
            copy.put(entry.getKey(), new ArrayList<>(entry.getValue()));
        }
        return copy;
    }
}
