/*
 * FilterBuilder for a given client whose self() returns this instance.
 */
package com.apptimize;

class EventBuilder extends FilterBuilder<EventBuilder> {
    EventBuilder(Client client) {
        super(client);
    }

    @Override
    protected EventBuilder self() {
        return this;
    }
}
