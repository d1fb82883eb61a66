package com.apptimize;

// Opaque flag, false at run time.
final class DebugFlags {
    static boolean enabled;

    private DebugFlags() {
    }
}
