package com.apptimize;

import java.util.List;

/** Writer returned by a connection (events) or a database (keyed values). */
public interface EventSink {
    void send(List<Debug> events);

    void flush();

    void close();

    void put(String key, String value);

    void remove(String key);

    void commit();
}
