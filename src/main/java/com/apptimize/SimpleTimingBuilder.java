/*
 * A fluent builder base for TimingRequest. The setters store an interval and a delay in
 * milliseconds and return self(), so subclass calls chain. build passes the whole builder to
 * TimingRequest. Both values stay 0 unless set, and the static accessors expose them within the
 * package.
 */
package com.apptimize;

public abstract class SimpleTimingBuilder<T extends SimpleTimingBuilder<T>> extends AbstractRequestBuilder<T, TimingRequest> {
    private long intervalMs;
    private long delayMs;

    public SimpleTimingBuilder(Client apiClient) {
        super(apiClient);
    }

    public T setIntervalMs(long intervalMs) {
        this.intervalMs = intervalMs;
        return self();
    }

    public T setDelayMs(long delayMs) {
        this.delayMs = delayMs;
        return self();
    }

    @Override
    public TimingRequest build() {
        return new TimingRequest(this);
    }

    // Static accessors for the private fields above
    static long intervalMsOf(SimpleTimingBuilder<?> builder) {
        return builder.intervalMs;
    }

    static long delayMsOf(SimpleTimingBuilder<?> builder) {
        return builder.delayMs;
    }
}
