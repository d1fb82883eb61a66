package com.apptimize;

public abstract class TimingBuilder2<T extends TimingBuilder2<T>> extends AbstractRequestBuilder<T, TimingRequest> {
    private long intervalMs;
    private long delayMs;

    public TimingBuilder2(Client apiClient) {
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
    static long intervalMsOf(TimingBuilder2<?> builder) {
        return builder.intervalMs;
    }

    static long delayMsOf(TimingBuilder2<?> builder) {
        return builder.delayMs;
    }
}
