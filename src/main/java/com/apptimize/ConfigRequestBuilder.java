/*
 * Package-private concrete builder that fixes the BaseConfigBuilder self type to itself, so
 * chained setters return this class.
 */
package com.apptimize;

/* package */  class ConfigRequestBuilder extends BaseConfigBuilder<ConfigRequestBuilder> {
	protected ConfigRequestBuilder(Client client) {
		super(client);
	}

	@Override
	protected ConfigRequestBuilder self() {
		return this;
	}
}
