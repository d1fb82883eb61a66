package com.apptimize;

// Kind of a diagnostic report.
public enum ConfigError {
    UNRECOGNIZED_CERTIFICATE,
    STORED_ENTRY,
    FLAGGED_DEVICE,
    TYPE_MISMATCH
}
