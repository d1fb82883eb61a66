/*
 * Holds the request settings shared by every builder (label, timeout, delay, interval, maximum
 * age, retry count and extras) and the client the request will use. The self type T lets each
 * setter return the concrete subclass, so chained calls can still reach subclass setters, and
 * build turns the settings into a request of type E. Numeric settings start at zero and the label
 * and extras start at null until set.
 */
package com.apptimize;

import java.io.Serializable;
import java.util.Map;

public abstract class AbstractRequestBuilder<T extends AbstractRequestBuilder<T,E>,E extends Debug> implements Serializable {
	private static final long serialVersionUID = 0L;
	private final Client client;

	private String label;
	private long timeoutMs;
	private long delayMs;
	private long intervalMs;
	private long maxAgeMs;
	private long retryCount;
	private Map<String,Object> extras;

	/**
	 * Subclasses return this; every setter returns it so that chaining keeps the concrete builder
	 * type.
	 */
	protected abstract T self();
	public AbstractRequestBuilder(Client client) {
		this.client = client;
	}

	public Client getClient() {
		return client;
	}

	public T setLabel(String label) {
		this.label = label;
		return self();
	}

	public T setTimeoutMs(long timeoutMs) {
		this.timeoutMs = timeoutMs;
		return self();
	}

	public T setDelayMs(long delayMs) {
		this.delayMs = delayMs;
		return self();
	}

	public T setIntervalMs(long intervalMs) {
		this.intervalMs = intervalMs;
		return self();
	}

	public T setMaxAgeMs(long maxAgeMs) {
		this.maxAgeMs = maxAgeMs;
		return self();
	}

	public T setRetryCount(long retryCount) {
		this.retryCount = retryCount;
		return self();
	}

	/**
	 * The map reference is stored as given, so later changes the caller makes to it show up here.
	 */
	public T setExtras(Map<String,Object> extras) {
		this.extras = extras;
		return self();
	}

	public Map<String, Object> getExtras() {
		return extras;
	}

	public String getLabel() {
		return label;
	}

	public abstract E build();

	public long getIntervalMs() {
		return intervalMs;
	}

	public long getMaxAgeMs() {
		return maxAgeMs;
	}

	public long getRetryCount() {
		return retryCount;
	}
}
