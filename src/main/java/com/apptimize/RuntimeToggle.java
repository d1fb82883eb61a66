/*
 * Holds one static boolean flag for the package; it cannot be instantiated.
 */
package com.apptimize;

final class RuntimeToggle {
    static boolean state;

    private RuntimeToggle() {
    }
}
