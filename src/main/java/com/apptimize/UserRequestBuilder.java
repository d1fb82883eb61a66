/*
 * Package-level concrete builder that fixes the BaseUserBuilder self type to itself.
 */
package com.apptimize;

class UserRequestBuilder extends BaseUserBuilder<UserRequestBuilder> {
	protected UserRequestBuilder(Client client) {
		super(client);
	}

	@Override
	protected UserRequestBuilder self() {
		return this;
	}
}
