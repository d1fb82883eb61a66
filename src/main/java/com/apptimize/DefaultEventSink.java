/*
 * Records events by incrementing a counter in the registry entry for each event's track, ignores
 * metrics, and passes flush calls on to a listener if one is set. Start, stop and clear do
 * nothing.
 */
package com.apptimize;

class DefaultEventSink extends EventRecorder {
    private EventRegistry rootNode;
    private FlushListener listener = null;

    public DefaultEventSink(EventRegistry rootNode) {
        this.rootNode = rootNode;
    }

    @Override
    public int getPriority() {
        return 0;
    }

    @Override
    public void recordEvent(String track, String name, long currentTime, Object[] data) {
        // Only the track selects the counter; the name, time and data arguments are unused.
        this.rootNode.get(track).current().increment();
    }

    @Override
    public void recordMetric(String track, String name, long currentTime, Object[] data) {
    }

    @Override
    public void start() {
    }

    @Override
    public void stop() {
    }

    @Override
    public void flush() {
        if (this.listener != null) {
            this.listener.onFlush();
        }
    }

    @Override
    public void clear() {
    }

    @Override
    public void setListener(FlushListener listener) {
        this.listener = listener;
    }
}
