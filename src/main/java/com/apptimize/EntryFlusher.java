package com.apptimize;

/** Flush policy of a queued request. */
public enum EntryFlusher {
    SINGLE,
    BULK
}
