/*
 * Builder base for FilterRecord holding a filter id and a filter object set through chained
 * setters; build passes the builder itself and the static accessors expose both fields to package
 * code.
 */
package com.apptimize;

public abstract class BasicRequestBuilder<T extends BasicRequestBuilder<T>> extends AbstractRequestBuilder<T, FilterRecord> {
    /**
     * Defaults to 0, and the filter to null, until their setters are called.
     */
    private long filterId;
    private Filter filter;

    public BasicRequestBuilder(Client client) {
        super(client);
    }

    public T setFilterId(long filterId) {
        this.filterId = filterId;
        return self();
    }

    public T setFilter(Filter filter) {
        this.filter = filter;
        return self();
    }

    @Override
    public FilterRecord build() {
        return new FilterRecord(this);
    }

    static long filterIdOf(BasicRequestBuilder<?> builder) {
        return builder.filterId;
    }

    static Filter filterOf(BasicRequestBuilder<?> builder) {
        return builder.filter;
    }
}
