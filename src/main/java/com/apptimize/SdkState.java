/*
 * Holds one static int counter for the package; it cannot be instantiated.
 */
package com.apptimize;

final class SdkState {
    static int counter;

    private SdkState() {
    }
}
