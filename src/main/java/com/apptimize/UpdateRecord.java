package com.apptimize;

/**
 * Makes the builder of an enrollment update record (ids, filters, current properties).
 */
class UpdateRecord {
    static FilterBuilder<?> create() {
        return new EventBuilder(RecordType.UPDATE_RECORD);
    }
}
