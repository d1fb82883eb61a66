package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The user's group (cohort) membership per namespace. It is also the evaluation's clock and
 * a pre-processing step (the groups are at hand, so it goes straight on).
 */
public class GroupStore implements BitmapLoader, PollTimer {
    private final Map<String, Set<String>> groups = new HashMap<>();
    private final List<GroupChangeListener> listeners = new CopyOnWriteArrayList<>();

    void addListener(GroupChangeListener listener) {
        listeners.add(listener);
    }

    /** Pre-processing step added to the evaluation. */
    BitmapLoader getPreprocessor() {
        return this;
    }

    /** Clock of the evaluation. */
    PollTimer getClock() {
        return this;
    }

    /** Groups per namespace. */
    synchronized Map<String, Set<String>> getGroups() {
        Map<String, Set<String>> copy = new HashMap<>();
        for (Map.Entry<String, Set<String>> entry : groups.entrySet()) {
            copy.put(entry.getKey(), Collections.unmodifiableSet(new HashSet<>(entry.getValue())));
        }
        return copy;
    }

    /** Sets the groups of a namespace (null or empty removes it); listeners are told of a change. */
    public void put(String namespace, Set<String> names) {
        boolean changed;
        synchronized (this) {
            Set<String> next = names == null ? new HashSet<String>() : new HashSet<>(names);
            Set<String> previous = next.isEmpty() ? groups.remove(namespace) : groups.put(namespace, next);
            changed = !next.equals(previous == null ? new HashSet<String>() : previous);
        }
        if (changed) {
            for (GroupChangeListener listener : listeners) {
                listener.onGroupsChanged();
            }
        }
    }

    @Override
    public long now() {
        return System.currentTimeMillis();
    }

    @Override
    public void load(ExperimentSpec spec, BaseTask callback) {
        loadSync(spec, callback);
    }

    @Override
    public void loadSync(ExperimentSpec spec, BaseTask callback) {
        if (callback != null) {
            callback.run();
        }
    }
}
