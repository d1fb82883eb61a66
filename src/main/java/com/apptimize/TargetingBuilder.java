/*
 * Generic builder for TargetingRequest, using the self-type parameter T so chained setters keep
 * the subclass type. The setters store the given set and list references directly, and build
 * passes this builder to the TargetingRequest constructor.
 */
package com.apptimize;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The idsOf and entriesOf static accessors give code in the same package read access to the
 * private fields.
 */
public abstract class TargetingBuilder<T extends TargetingBuilder<T>> extends AbstractRequestBuilder<T, TargetingRequest> {
    private Set<Long> ids;
    private List<TargetingEntry> entries;
    public TargetingBuilder(Client apiClient) {
        super(apiClient);
    }

    public T setIds(Set<Long> ids) {
        this.ids = ids;
        return self();
    }

    public T setEntries(List<TargetingEntry> entries) {
        this.entries = entries;
        return self();
    }

    public T withOptions(Map<String, Object> options) {
        return self();
    }

    @Override
    public TargetingRequest build() {
        return new TargetingRequest(this);
    }

    // Static accessors for the private fields above
    static Set<Long> idsOf(TargetingBuilder<?> builder) {
        // Returns null if setIds was never called.
        return builder.ids;
    }

    static List<TargetingEntry> entriesOf(TargetingBuilder<?> builder) {
        return builder.entries;
    }
}
