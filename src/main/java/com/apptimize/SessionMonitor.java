package com.apptimize;

// Hook for the live-preview server reporting that the session started.
final class SessionMonitor {
    private static final String TAG = SessionMonitor.class.getSimpleName();

    private SessionMonitor() {
    }

    static void onSessionStarted() {
        Logger.debug(TAG, "live session started");
    }
}
