/*
 * Process-wide settings held in plain static fields that are neither final nor volatile.
 */
package com.apptimize;

public final class Flags {
    public static int mode;
    public static boolean useExternalData;
    public static boolean traceBindings;

    private Flags() {
    }
}
