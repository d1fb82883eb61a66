package com.apptimize;

/**
 * Handle on the event store; gives the writer that stores records.
 */
interface Connection {
    EventSink getSink();
}
