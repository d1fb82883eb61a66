/*
 * Collects a user id, event kind and metadata map through chained setters, each returning self()
 * as the subclass type T; build hands the builder to a new EventRecord, and the static accessors
 * expose the private fields to package code.
 */
package com.apptimize;

import java.util.Map;

public abstract class BaseRequestBuilder<T extends BaseRequestBuilder<T>> extends AbstractRequestBuilder<T, EventRecord> {
    private String userId;
    private EventKind event;
    private Map<String, Object> metadata;

    public BaseRequestBuilder(Client client) {
        super(client);
    }

    public T setUserId(String userId) {
        this.userId = userId;
        return self();
    }

    public T setEvent(EventKind event) {
        this.event = event;
        return self();
    }

    /**
     * The map is kept by reference, so later changes by the caller show through; fields whose
     * setter is never called stay null.
     */
    public T setMetadata(Map<String, Object> metadata) {
        this.metadata = metadata;
        return self();
    }

    @Override
    public EventRecord build() {
        return new EventRecord(this);
    }

    static String userIdOf(BaseRequestBuilder<?> builder) {
        return builder.userId;
    }

    static EventKind eventOf(BaseRequestBuilder<?> builder) {
        return builder.event;
    }

    static Map<String, Object> metadataOf(BaseRequestBuilder<?> builder) {
        return builder.metadata;
    }
}
