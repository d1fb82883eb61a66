/*
 * Abstract recorder: subclasses record events and metrics per track with a time and data, and
 * control starting, stopping, flushing and clearing.
 */
package com.apptimize;

abstract class EventRecorder {
    abstract int getPriority();

    abstract void recordEvent(String track, String name, long currentTime, Object[] data);

    abstract void recordMetric(String track, String name, long currentTime, Object[] data);

    abstract void start();

    abstract void stop();

    abstract void flush();

    abstract void clear();

    abstract void setListener(FlushListener listener);
}
