package com.apptimize;

import java.net.HttpURLConnection;
import java.util.List;

import org.json.JSONObject;

/**
 * Writer side of the event queue: stores records and handles uploads.
 */
interface QueueStrategy {
    void setSessionId(String id);

    void start();

    void flush();

    void stop();

    void writeEvents(List<JSONObject> events, HttpURLConnection connection);

    void dispatch(AbstractRequestBuilder<?, ?> builder, EntryFlusher flusher);

    boolean isStopped();
}
