package com.apptimize;

import android.util.Log;

import org.json.JSONObject;

// Debug trace of the live-preview connection.
final class Telemetry {
    private static final String TAG = Telemetry.class.getSimpleName();

    private Telemetry() {
    }

    // Disconnect or close.
    static void logDisconnected() {
        Logger.verbose(TAG, "disconnected");
    }

    // Connected.
    static void logConnected() {
        Logger.verbose(TAG, "connected");
    }

    // A message sent or received; direction is a label. Preview frames are large: they are written
    // out again only when verbose logging is on.
    static void logMessage(String direction, JSONObject message) {
        if (Log.isLoggable(TAG, Log.VERBOSE)) {
            Logger.verbose(TAG, direction + " " + message);
        }
    }
}
