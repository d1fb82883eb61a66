package com.apptimize;

// Kind of a diagnostic or error event.
public enum EventType {
    CHECKSUM_MISMATCH,
    PARSE_FAILURE,
    STORAGE_ERROR,
    MISSING_CLASS,
    HOOK_FAILED
}
