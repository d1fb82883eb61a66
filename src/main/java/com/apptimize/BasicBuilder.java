/*
 * Builder that fills in the self type so chained setters return BasicBuilder.
 */
package com.apptimize;

public class BasicBuilder extends BasicRequestBuilder<BasicBuilder> {
    protected BasicBuilder(Client apiClient) {
        super(apiClient);
    }

    @Override
    public BasicBuilder self() {
        return this;
    }
}
