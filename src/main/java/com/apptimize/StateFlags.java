/*
 * Holds one static boolean flag in a class that cannot be instantiated.
 */
package com.apptimize;

final class StateFlags {
    static boolean flipped;

    private StateFlags() {
    }
}
