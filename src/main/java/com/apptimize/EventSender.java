package com.apptimize;

// Storage and service provider handed to the queues and registries.
public interface EventSender {
    // The stored sync state (read by ScopeParser), null when none.
    Object read();

    Connection getConnection();

    EventDao openDao();

    // The event writer service started with the SDK.
    QueueStrategy getService();

    // The keyed-value database: this provider's reader and writer.
    EventSender getDatabase();

    JsonStore openReader();

    EventSink openWriter();
}
