package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The experiment state resolved down to one node: the items of the groups whose path ends here,
 * plus the groups still being matched, for the children.
 */
class ViewState {
    private static final ViewState EMPTY = new ViewState(Collections.<Pending>emptyList(), Collections.<JsonItem>emptyList(), null);

    /** A group matched up to {@code position}; a floating one may also match deeper down. */
    private static final class Pending {
        final ConfigGroup group;
        final int position;
        final boolean floating;

        Pending(ConfigGroup group, int position, boolean floating) {
            this.group = group;
            this.position = position;
            this.floating = floating;
        }
    }

    private final List<Pending> pending;
    private final List<JsonItem> items;
    private final Integer version;

    private ViewState(List<Pending> pending, List<JsonItem> items, Integer version) {
        this.pending = pending;
        this.items = items;
        this.version = version;
    }

    static ViewState empty() {
        return EMPTY;
    }

    /**
     * The state of a root: every group of the device info, matched along the root's path; the groups
     * addressed to one of the bound fragments match from the fragment's segment on, at any depth.
     */
    static ViewState forRoot(DeviceInfo info, List<Segment> path, List<Segment> fragments) {
        List<Pending> start = new ArrayList<>();
        for (ConfigGroup group : info.getGroups()) {
            start.add(new Pending(group, 0, false));
        }
        ViewState state = new ViewState(start, Collections.<JsonItem>emptyList(), info.getOrientation());
        for (Segment segment : path) {
            state = state.resolve(segment, null);
        }
        if (!fragments.isEmpty()) {
            List<Pending> merged = new ArrayList<>(state.pending);
            List<JsonItem> items = new ArrayList<>(state.items);
            for (Segment fragment : fragments) {
                ViewState inFragment = new ViewState(start, Collections.<JsonItem>emptyList(), null).resolve(fragment, null);
                for (Pending p : inFragment.pending) {
                    merged.add(new Pending(p.group, p.position, true));
                }
                items.addAll(inFragment.items);
            }
            state = new ViewState(merged, items, state.version);
        }
        return state;
    }

    boolean isEmpty() {
        return pending.isEmpty() && items.isEmpty();
    }

    /** Every item that applies to this node. */
    List<JsonItem> getItems() {
        return items;
    }

    /** The items that carry an event name (start/stop items among them). */
    List<ItemBase> getFields() {
        List<ItemBase> fields = new ArrayList<>();
        for (JsonItem item : items) {
            if (item instanceof ItemBase && !(item instanceof PropertySpec)) {
                fields.add((ItemBase) item);
            }
        }
        return fields;
    }

    /** The property values to set on this node's view. */
    List<PropertySpec> getProperties() {
        List<PropertySpec> properties = new ArrayList<>();
        for (JsonItem item : items) {
            if (item instanceof PropertySpec) {
                properties.add((PropertySpec) item);
            }
        }
        return properties;
    }

    /** The device orientation the state was built for. */
    Integer getVersion() {
        return version;
    }

    /** The state of a child with the given segment; property items the child's view lacks are left out. */
    ViewState resolve(Segment child, PropertyContext context) {
        if (pending.isEmpty()) {
            return new ViewState(pending, Collections.<JsonItem>emptyList(), version);
        }
        List<Pending> next = new ArrayList<>();
        List<JsonItem> matched = new ArrayList<>();
        for (Pending p : pending) {
            List<Segment> segments = p.group.segments;
            if (p.position < segments.size() && segments.get(p.position).compare(child, new ComparisonOptions()) >= 0) {
                if (p.position + 1 == segments.size()) {
                    for (JsonItem item : p.group.items) {
                        if (context == null || !(item instanceof PropertySpec) || context.supports(((PropertySpec) item).getKey())) {
                            matched.add(item);
                        }
                    }
                } else {
                    next.add(new Pending(p.group, p.position + 1, false));
                }
            }
            if (p.floating) {
                next.add(p);
            }
        }
        return new ViewState(next, matched, version);
    }
}
