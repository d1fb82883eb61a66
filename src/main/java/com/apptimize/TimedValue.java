package com.apptimize;

import java.util.Date;

/** A stored value with the time it was written. */
final class TimedValue {
    private final Date timestamp;
    private final String value;

    TimedValue(Date timestamp, String value, Object extra) {
        this.timestamp = timestamp;
        this.value = value;
    }

    Date getTimestamp() {
        return timestamp;
    }

    String getValue() {
        return value;
    }
}
