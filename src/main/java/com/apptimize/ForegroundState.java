package com.apptimize;

/** Foreground state of the app, as tracked by ActivityTracker. */
enum ForegroundState {
    INITIAL,
    ACTIVE,
    PAUSING,
    INACTIVE
}
