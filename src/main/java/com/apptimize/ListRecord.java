/*
 * Carries a list of segments copied from a user builder and writes them as one JSON array field
 * when Debug calls putFields.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

class ListRecord extends Debug {
    private final List<Segment> items;

    public static BaseUserBuilder<?> create() {
        return new UserRequestBuilder(RecordType.LIST_RECORD);
    }

    protected ListRecord(BaseUserBuilder<?> builder) {
        super(builder);
        // Copying the builder's segments means later changes to the builder do not reach this
        // record.
        this.items = new ArrayList<>(BaseUserBuilder.segmentsOf(builder));
    }

    @Override // com.apptimize.Debug
    protected void putFields(JSONObject object) throws JSONException {
        object.put("", Segment.toJsonArray(this.items));
    }
}
