package com.apptimize;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.LongAdder;

/**
 * Per-track event counters.
 */
class EventRegistry {
    private final ConcurrentHashMap<String, Entry> entries = new ConcurrentHashMap<>();

    Entry get(String track) {
        Entry entry = entries.get(track);
        if (entry == null) {
            Entry created = new Entry();
            entry = entries.putIfAbsent(track, created);
            if (entry == null) {
                entry = created;
            }
        }
        return entry;
    }

    static class Entry {
        private final LongAdder counter = new LongAdder();

        LongAdder current() {
            return counter;
        }
    }
}
