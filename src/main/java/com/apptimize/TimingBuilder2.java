package com.apptimize;

public abstract class TimingBuilder2<T extends TimingBuilder2<T>> extends AbstractRequestBuilder<T, TimingRequest> {
    private long intervalMs2;
    private long delayMs2;

    public TimingBuilder2(Client apiClient) {
        super(apiClient);
    }

    public T setIntervalMs2(long intervalMs) {
        this.intervalMs2 = intervalMs;
        return self();
    }

    public T setDelayMs2(long delayMs) {
        this.delayMs2 = delayMs;
        return self();
    }

    @Override
    public TimingRequest build() {
        return new TimingRequest(this);
    }

    // Static accessors for the private fields above
    static long intervalMs2Of(TimingBuilder2<?> builder) {
        return builder.intervalMs2;
    }

    static long delayMs2Of(TimingBuilder2<?> builder) {
        return builder.delayMs2;
    }
}
