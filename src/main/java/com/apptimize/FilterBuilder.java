/*
 * Builds an ArrayRecord from the shared settings plus a result limit, a set of ids and a list of
 * filters. The limit defaults to 0 and the ids and filters to null until set. Static readers let
 * package code get these fields, which have no public getters.
 */
package com.apptimize;

import java.util.List;
import java.util.Set;

public abstract class FilterBuilder<T extends FilterBuilder<T>> extends
		AbstractRequestBuilder<T, ArrayRecord> {

	private int limit;

	private Set<Long> ids;

	private List<Filter> filters;

	public FilterBuilder(Client client) {
		super(client);
	}

	public T setLimit(int limit) {
		this.limit = limit;
		return self();
	}

	public T setIds(Set<Long> ids) {
		this.ids = ids;
		return self();
	}

	public T setFilters(List<Filter> filters) {
		this.filters = filters;
		return self();
	}

	@Override
	public ArrayRecord build() {
		return new ArrayRecord(this);
	}

	static int limitOf(FilterBuilder<?> builder) {
		return builder.limit;
	}

	static Set<Long> idsOf(FilterBuilder<?> builder) {
		return builder.ids;
	}

	static List<Filter> filtersOf(FilterBuilder<?> builder) {
		return builder.filters;
	}

}
