/*
 * Buffers event messages in memory and writes them out in batches through a sink taken from the
 * sender's connection. create builds the queue and schedules a PersisterFlushTask on the given
 * executor every 2000 ms, after a first delay of 2000 ms; stop cancels that schedule. Every other
 * method is synchronized and first asserts that it runs on the settings dispatcher's thread, so
 * the pending list is only touched there.
 */
package com.apptimize;

import android.os.StrictMode;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class EventQueue {

    private final EventSender client;
    private final List<Debug> pending = new LinkedList<>();
    private ScheduledFuture<?> flushTask;
    private ConfigSource settings;

    private EventQueue(EventSender client, ConfigSource settings) {
        this.client = client;
        this.settings = settings;
    }

    public static EventQueue create(EventSender sender, ConfigSource settings, ScheduledExecutorService service) {
        final EventQueue result = new EventQueue(sender, settings);
        result.flushTask = service.scheduleWithFixedDelay(
                new PersisterFlushTask(settings, result),
                2000, 2000, TimeUnit.MILLISECONDS);
        return result;
    }

    public synchronized void stop() {
        // Passing false lets a flush that is already running finish instead of interrupting it.
        flushTask.cancel(false);
    }

    public synchronized void enqueue(Debug message) {
        settings.getDispatcher().assertInThread();
        pending.add(message);
    }

    public synchronized int size() {
        settings.getDispatcher().assertInThread();
        return pending.size();
    }

    public synchronized void flush() {
        settings.getDispatcher().assertInThread();
        if (!pending.isEmpty()) {
            // Temporarily permit disk writes on this thread while the pending events are written.
            StrictMode.ThreadPolicy originalPolicy = StrictMode.allowThreadDiskWrites();
            try {
                Connection connection = client.getConnection();
                EventSink sink = connection.getSink();
                try {
                    sink.send(pending);
                    sink.flush();
                } finally {
                    sink.close();
                }
            } finally {
                StrictMode.setThreadPolicy(originalPolicy);
            }
            // This is reached only if send, flush and close all succeed; if any of them throws,
            // the events stay pending for a later flush.
            pending.clear();
        }
    }

    public synchronized void drainTo(EventSink sink) {
        settings.getDispatcher().assertInThread();
        if (!pending.isEmpty()) {
            // The caller owns the sink, so it is neither flushed nor closed here.
            sink.send(pending);
            pending.clear();
        }
    }

    public synchronized void clear() {
        settings.getDispatcher().assertInThread();
        pending.clear();
    }
}
