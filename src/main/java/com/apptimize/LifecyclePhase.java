package com.apptimize;

/** Last phase reported to the lifecycle listeners. */
enum LifecyclePhase {
    NONE,
    LAUNCHED,
    RESUMED,
    BACKGROUND
}
