/*
 * Holds the references of one synced state: the config event, two value maps, metadata, enrolled
 * variant ids, field keys and config groups, all supplied by the caller. merge compares the
 * enrolled ids of an old and a new state and reports the difference to a StateMergeHandler.
 * getVariants resolves ids to Variant objects only when the event's spec is an ExperimentConfig.
 * The set getters return an empty set instead of null; the map and list getters return what was
 * passed in.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

// Snapshot of the synced state: the config event and the values, ids and filters derived from it.
public class Scope {
    private final ConfigEvent event;
    private final Map<String, TestValue> data;
    private final Map<String, TestValue> placeholders;
    private final Map<String, Long> metadata;
    private final Set<Long> enrolledIds;
    private final Set<String> fieldKeys;
    private final List<ConfigGroup> filters;

    public Scope(ConfigEvent event, Map<String, TestValue> data, Map<String, TestValue> placeholders,
                 Map<String, Long> metadata, Set<Long> enrolledIds, Set<String> fieldKeys, List<ConfigGroup> filters) {
        this.event = event;
        this.data = data;
        this.placeholders = placeholders;
        this.metadata = metadata;
        this.enrolledIds = enrolledIds;
        this.fieldKeys = fieldKeys;
        this.filters = filters;
    }

    // Tells the handler which variants the new state enrolls in and which it drops.
    public static void merge(Scope old, Scope now, StateMergeHandler handler) {
        // A null state counts as enrolled in nothing. For example, before {1,2} and after {2,3}
        // give removed {1} and added {3}, and merge(null, now) reports every id of now as
        // enrolled.
        Set<Long> before = old == null ? Collections.<Long>emptySet() : old.getEnrolledIds();
        Set<Long> after = now == null ? Collections.<Long>emptySet() : now.getEnrolledIds();
        Set<Long> added = new HashSet<>(after);
        added.removeAll(before);
        Set<Long> removed = new HashSet<>(before);
        removed.removeAll(after);
        if (old != null) {
            // Dropped ids are resolved in the old state's config and new ids in the new one. Every
            // unenrolled call comes before any enrolled call. An id that its config cannot find is
            // skipped, so the handler never hears of it.
            for (Variant variant : old.getVariants(removed)) {
                handler.onUnenrolled(variant);
            }
        }
        if (now != null) {
            for (Variant variant : now.getVariants(added)) {
                handler.onEnrolled(variant);
            }
        }
    }

    // The variants of this state's config with these ids.
    public List<Variant> getVariants(Set<Long> ids) {
        List<Variant> result = new ArrayList<>();
        ExperimentSpec spec = event == null ? null : event.getSpec();
        // A missing event, any other spec type or null ids give an empty list rather than null.
        if (!(spec instanceof ExperimentConfig) || ids == null) {
            return result;
        }
        for (Long id : ids) {
            Variant variant = ((ExperimentConfig) spec).findVariant(id);
            if (variant != null) {
                result.add(variant);
            }
        }
        return result;
    }

    public ConfigEvent getEvent() {
        return event;
    }

    public Map<String, TestValue> getData() {
        return data;
    }

    public Map<String, TestValue> getPlaceholders() {
        return placeholders;
    }

    public Map<String, Long> getMetadata() {
        return metadata;
    }

    public Set<Long> getEnrolledIds() {
        // Never null: a missing set reads as empty, so merge can diff it directly.
        return enrolledIds == null ? Collections.<Long>emptySet() : enrolledIds;
    }

    public Set<String> getFieldKeys() {
        return fieldKeys == null ? Collections.<String>emptySet() : fieldKeys;
    }

    /**
     * Returns the same set as getEnrolledIds.
     */
    public Set<Long> getTickets() {
        return getEnrolledIds();
    }

    /**
     * Unlike the set getters, this has no fallback and may return null.
     */
    public List<ConfigGroup> getFilters() {
        return filters;
    }
}
