package com.apptimize;

import java.util.Map;

/**
 * Interface for receiving events and timestamp updates.
 */
public interface EventListener {

    /**
     * Event callback
     * @param name Descriptive name of the event
     * @param data Structured event data
     * @param metadata Metadata attached to the event
     */
    void onEvent(String name, EventKind data, Map<String, Object> metadata);

    /**
     * Receives a timestamp
     * @param timestamp The timestamp
     */
    void onTimestamp(long timestamp);
}
