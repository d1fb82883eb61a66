/*
 * Start and end times, both mutable, paired with the TimingMonitor that owns them, which stays
 * fixed.
 */
package com.apptimize;

class TimestampPair {
    long startTime;
    long endTime;
    final TimingMonitor owner;

    TimestampPair(TimingMonitor owner, long startTime, long endTime) {
        this.owner = owner;
        this.startTime = startTime;
        this.endTime = endTime;
    }
}
