package com.apptimize;

/**
 * Builder for a request that carries a secondary label
 * @param <T> the concrete builder type
 */
public abstract class LabeledBuilder<T extends LabeledBuilder<T>> extends AbstractRequestBuilder<T, Request> {
    private String label2;

    public LabeledBuilder(Client client) {
        super(client);
    }

    public T setLabel2(String label2) {
        this.label2 = label2;
        return self();
    }

    @Override
    public Request build() {
        return new Request(this);
    }

    static String getLabel2(LabeledBuilder builder) {
        return builder.label2;
    }
}
