/*
 * Package-private builder whose self type makes chained setters return SimpleBuilder.
 */
package com.apptimize;

/*package*/ class SimpleBuilder extends BaseRequestBuilder<SimpleBuilder> {
    protected SimpleBuilder(Client apiClient) {
        super(apiClient);
    }

    @Override
    protected SimpleBuilder self() {
        return this;
    }
}
