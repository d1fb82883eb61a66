/*
 * Package-level concrete builder that fixes the ParamsBuilder self type to itself.
 */
package com.apptimize;

class EventRequestBuilder extends ParamsBuilder<EventRequestBuilder> {
	protected EventRequestBuilder(Client client) {
		super(client);
	}

	@Override
	protected EventRequestBuilder self() {
		return this;
	}
}
