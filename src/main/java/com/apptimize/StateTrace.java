/*
 * Each log call checks Flags.traceBindings before building its string, so nothing is concatenated
 * when tracing is off; a line is the message, a space, then the view's or item's toString, tagged
 * with this class's simple name.
 */
package com.apptimize;

import android.view.View;

/** Debug log of state changes, written when Flags.traceBindings is on. */
final class StateTrace {
    private static final String TAG = StateTrace.class.getSimpleName();

    private StateTrace() {
    }

    static void logView(String message, View view) {
        if (Flags.traceBindings) {
            Logger.debug(TAG, message + " " + view);
        }
    }

    static void logItem(String message, JsonItem item) {
        if (Flags.traceBindings) {
            Logger.debug(TAG, message + " " + item);
        }
    }
}
