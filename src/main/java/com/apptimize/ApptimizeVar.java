/*
 * Describes one variable the host app declares, with its type strings and default value.
 */
package com.apptimize;

// A feature variable declared by the host app.
public class ApptimizeVar<T> {
    final String name;
    final String type;
    final String nestedType;
    final String variety;
    final T defaultValue;

    public ApptimizeVar(String name, String type, String nestedType, String variety, T defaultValue) {
        this.name = name;
        this.type = type;
        this.nestedType = nestedType;
        this.variety = variety;
        this.defaultValue = defaultValue;
        // Runs after every field is assigned, so the registry gets a complete object; each new
        // instance is registered, even one with a repeated name.
        VariableRegistry.register(this);
    }
}
