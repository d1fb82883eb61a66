/*
 * One static mode value in a class that cannot be instantiated.
 */
package com.apptimize;

final class ControlState {
    static int mode;

    private ControlState() {
    }
}
