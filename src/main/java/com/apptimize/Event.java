package com.apptimize;

// Why the synced state changed.
public enum Event {
    UPDATED,
    RESTORED
}
