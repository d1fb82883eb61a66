/*
 * Holds one LongAdder counter per track, made on the first get() by computeIfAbsent. Concurrent
 * first calls for a track share one counter, which callers update directly.
 */
package com.apptimize;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.LongAdder;

/**
 * Per-track event counters.
 */
class EventRegistry {
    private final ConcurrentHashMap<String, Entry> entries = new ConcurrentHashMap<>();

    Entry get(String track) {
        return entries.computeIfAbsent(track, key -> new Entry());
    }

    static class Entry {
        private final LongAdder counter = new LongAdder();

        LongAdder current() {
            return counter;
        }
    }
}
