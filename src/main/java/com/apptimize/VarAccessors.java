/*
 * Static methods read an ApptimizeVar's fields directly, which lets code that has no getters on
 * the var reach them.
 */
package com.apptimize;

/**
 * Accessors to read the fields of an ApptimizeVar.
 */
public class VarAccessors {

    public static <T> T getDefaultValue(ApptimizeVar<T> var) {
        return var.defaultValue;
    }

    public static String getName(ApptimizeVar<?> var) {
        return var.name;
    }

    public static String getType(ApptimizeVar<?> var) {
        return var.type;
    }

    public static String getNestedType(ApptimizeVar<?> var) {
        return var.nestedType;
    }

    public static String getQualifiedName(ApptimizeVar<?> var) {
        // The qualified name is derived each time from the type, the nested type and the name, in
        // that order.
        return Constants.buildQualifiedName(var.type, var.nestedType, var.name);
    }

    public static String getVariety(ApptimizeVar<?> var) {
        return var.variety;
    }
}
