package com.apptimize;

/**
 * The kinds of records the event queue stores and uploads.
 */
enum RecordType implements Client {
    ARRAY_RECORD,
    LIST_RECORD,
    VALUE_RECORD,
    PARAMS_REQUEST,
    REPORT_REQUEST,
    EVENT_RECORD,
    FILTER_RECORD,
    UPDATE_RECORD,
    HEARTBEAT_RECORD
}
