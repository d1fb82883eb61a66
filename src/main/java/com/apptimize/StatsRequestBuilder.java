/*
 * Package-private concrete builder that fixes the TargetingBuilder self type to itself.
 */
package com.apptimize;

/* package */ class StatsRequestBuilder extends TargetingBuilder<StatsRequestBuilder> {
	protected StatsRequestBuilder(Client client) {
		super(client);
	}

	@Override
	protected StatsRequestBuilder self() {
		return this;
	}
}
