/*
 * Debug record of one enrollment: it takes the id and optional Filter from the request builder and
 * writes them into the record's JSON.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Record of one enrollment.
 */
class FilterRecord extends Debug {
    private final long filterId;
    private final Filter filter;

    static BasicRequestBuilder<?> create() {
        return new BasicBuilder(RecordType.FILTER_RECORD);
    }

    protected FilterRecord(BasicRequestBuilder<?> builder) {
        super(builder);
        this.filterId = BasicRequestBuilder.filterIdOf(builder);
        this.filter = BasicRequestBuilder.filterOf(builder);
    }

    @Override
    protected void putFields(JSONObject object) throws JSONException {
        object.put("id", filterId);
        // A record built without a filter omits the "filter" key rather than writing null.
        if (filter != null) {
            object.put("filter", filter.toJson());
        }
    }
}
