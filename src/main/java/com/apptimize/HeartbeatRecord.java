package com.apptimize;

/**
 * Makes the builder of a heartbeat record (a Request with the common fields only).
 */
class HeartbeatRecord {
    static AbstractRequestBuilder<?, ?> create() {
        return new DefaultLabeledBuilder(RecordType.HEARTBEAT_RECORD);
    }
}
