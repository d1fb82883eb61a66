package com.apptimize;

/**
 * Builder for a request that carries a secondary label
 * @param <T> the concrete builder type
 */
public abstract class LabeledBuilder<T extends LabeledBuilder<T>> extends AbstractRequestBuilder<T, Request> {
    private String label;

    public LabeledBuilder(Client client) {
        super(client);
    }

    public T setLabel(String label) {
        this.label = label;
        return self();
    }

    @Override
    public Request build() {
        return new Request(this);
    }

    static String labelOf(LabeledBuilder builder) {
        return builder.label;
    }
}
