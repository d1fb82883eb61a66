package com.apptimize;

/**
 * The scope a stored key/value belongs to. Keys are stored as prefix + key.
 */
public enum ConfigScope {
    a, d, e, f, g, h, i, j;

    /** Scope of the values the host app sets and reads without naming a scope. */
    public static final ConfigScope DEFAULT = d;

    public String getPrefix() {
        return name() + ".";
    }

    /** The key without this scope's prefix, or null when the key is not of this scope. */
    public String getUnqualifiedKey(String qualifiedKey) {
        String prefix = getPrefix();
        if (qualifiedKey == null || !qualifiedKey.startsWith(prefix)) {
            return null;
        }
        return qualifiedKey.substring(prefix.length());
    }
}
