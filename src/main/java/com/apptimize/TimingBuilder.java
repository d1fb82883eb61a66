/*
 * Builds a TimingRequest from the shared settings plus a start delay, an end delay and an
 * interval, each zero until set. Static readers expose these fields to package code, and chained
 * setters keep the concrete builder type.
 */
package com.apptimize;

public abstract class TimingBuilder<T extends TimingBuilder<T>> extends
		AbstractRequestBuilder<T, TimingRequest> {

	private long startDelay;
	private long endDelay;
	private long interval;

	public TimingBuilder(Client client) {
		super(client);
	}

	public T setStartDelay(long startDelay) {
		this.startDelay = startDelay;
		return self();
	}

	public T setEndDelay(long endDelay) {
		this.endDelay = endDelay;
		return self();
	}

	public T setInterval(long interval) {
		this.interval = interval;
		return self();
	}

	@Override
	public TimingRequest build() {
		return new TimingRequest(this);
	}

	static long startDelayOf(TimingBuilder<?> builder) {
		return builder.startDelay;
	}

	static long endDelayOf(TimingBuilder<?> builder) {
		return builder.endDelay;
	}

	static long intervalOf(TimingBuilder<?> builder) {
		return builder.interval;
	}

}
