/*
 * Turns three state values into final booleans by identity comparison, each true only when its
 * value is the one matching constant (PRIMARY, SECONDARY or ENABLED); a null argument yields
 * false.
 */
package com.apptimize;

class ConfigFlags {
    final boolean isPrimary;
    final boolean isSecondary;
    final boolean isEnabled;

    public ConfigFlags(PrimaryState primary, SecondaryState secondary, EnabledState enabled) {
        this.isPrimary = primary == PrimaryState.PRIMARY;
        this.isSecondary = secondary == SecondaryState.SECONDARY;
        this.isEnabled = enabled == EnabledState.ENABLED;
    }

    public static ConfigFlags defaultFlags() {
        return new ConfigFlags(PrimaryState.DEFAULT, SecondaryState.DEFAULT, EnabledState.DISABLED);
    }
}
