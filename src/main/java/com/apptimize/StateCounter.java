/*
 * Holds one static int counter in a class that cannot be instantiated.
 */
package com.apptimize;

final class StateCounter {
    static int count;

    private StateCounter() {
    }
}
