/*
 * Holds one static boolean switch, false until some code sets it.
 */
package com.apptimize;

final class FlowSwitch {
    static boolean flipped;

    private FlowSwitch() {
    }
}
