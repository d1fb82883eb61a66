package com.apptimize;

/**
 * Concrete LabeledBuilder with no settings of its own
 */
class DefaultLabeledBuilder extends LabeledBuilder<DefaultLabeledBuilder> {
    protected DefaultLabeledBuilder(Client client) {
        super(client);
    }

    @Override
    protected DefaultLabeledBuilder self() {
        return this;
    }
}
