/*
 * Builds a ParamsRequest from the shared settings plus an event name and a parameter map, both
 * null until set. Static readers expose these two fields to package code instead of public
 * getters.
 */
package com.apptimize;

import java.util.Map;

public abstract class ParamsBuilder<T extends ParamsBuilder<T>> extends
		AbstractRequestBuilder<T, ParamsRequest> {

	private String eventName;
	private Map<String, Object> params;

	public ParamsBuilder(Client client) {
		super(client);
	}

	public T setEventName(String eventName) {
		this.eventName = eventName;
		return self();
	}

	public T setParams(Map<String, Object> params) {
		this.params = params;
		return self();
	}

	@Override
	public ParamsRequest build() {
		return new ParamsRequest(this);
	}

	static String eventNameOf(ParamsBuilder<?> builder) {
		return builder.eventName;
	}

	static Map<String, Object> paramsOf(ParamsBuilder<?> builder) {
		return builder.params;
	}

}
