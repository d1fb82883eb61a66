package com.apptimize;

/**
 * Holds the last clock stamp; guarded by its own monitor.
 */
class ClockHolder {
    long timestamp;
}
