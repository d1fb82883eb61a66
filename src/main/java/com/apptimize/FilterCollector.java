/*
 * Node check of the default-value pass. Each variant that passes both the default and scope
 * filters has its values read into the shared defaults and metadata maps, and its change targets
 * appended to the groups list. The caller supplies these collections and they are filled in place.
 * The two filter fields are not set by the constructor.
 */
package com.apptimize;

import java.util.List;
import java.util.Map;

/** Default-value pass: the variants of default bundles give the default values and their view changes. */
class FilterCollector extends NodeCheck {
    private final Map<String, TestValue> defaults;
    private final Map<String, Long> metadata;
    private final List<ConfigGroup> groups;
    private final ConfigSource src;
    DefaultFilter defaultFilter;
    ScopeFilter scopeFilter;

    FilterCollector(Map<String, TestValue> defaults, Map<String, Long> metadata, List<ConfigGroup> groups,
                    ConfigSource src) {
        this.defaults = defaults;
        this.metadata = metadata;
        this.groups = groups;
        this.src = src;
    }

    @Override
    boolean check(Node n) {
        if (!(n instanceof Variant) || !passesAll(n, defaultFilter, scopeFilter)) {
            return false;
        }
        Variant variant = (Variant) n;
        ValueReader.readInto(variant, defaults, metadata, src);
        // addAll keeps duplicates, so a target listed by two default variants appears twice.
        groups.addAll(variant.changes.targets);
        return true;
    }
}
