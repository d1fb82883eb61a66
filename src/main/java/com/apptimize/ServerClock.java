/*
 * Provides wall-clock and elapsed-since-boot readings and a process-wide offset between them, from
 * which it derives server times. While lastWallTime and lastElapsedTime are zero, reads come from
 * the system clocks; otherwise the stored value is returned and then incremented.
 */
package com.apptimize;

import android.os.SystemClock;

import java.util.concurrent.atomic.AtomicLong;

public class ServerClock {
    public long getServerTime() {
       return getServerOffset() + nextElapsedTime();
    }

    public long nextWallTime() {
        return (lastWallTime != 0) ? lastWallTime++ : System.currentTimeMillis();
    }

    public long getServerTimeSeconds(){
        return nextWallTime()/1000;
    }

    public long nextElapsedTime() {
        return (lastElapsedTime != 0) ? lastElapsedTime++ : SystemClock.elapsedRealtime();
    }

    public long getElapsedTime() {
        return nextElapsedTime();
    }

    public long elapsedSince(long reference) {
        return nextElapsedTime() - reference;
    }

    /**
     * Computed lazily as wall time minus elapsed time, so for example wall 5,000,000 and elapsed
     * 2,000 give 4,998,000. compareAndSet makes concurrent first callers settle on one value. A
     * stored value of zero counts as not yet computed.
     */
    public long getServerOffset() {
        long result = serverOffset.get();
        if (result == 0) {
            long newOffset = nextWallTime() - nextElapsedTime();
            serverOffset.compareAndSet(0, newOffset);
            result = serverOffset.get();
        }
        return result;
    }

    /**
     * Converts an absolute time onto the elapsed timeline and caps it at the current elapsed time:
     * with offset 4,998,000, absolute 5,001,000 maps to 3,000, and if elapsed is now 2,500 the
     * result is 2,500.
     */
    public long clampedDelay(long absoluteTimeInMilliseconds) {
        return Math.min(absoluteTimeInMilliseconds - getServerOffset(), nextElapsedTime());
    }

    public long getHourAgo() {
        return getServerTime() - 1000 * 60 * 60;
    }

    /**
     * newExperimentAge reduces to the current elapsed time. The function falls back to an hour ago
     * when the gap since the last load exceeds it, or when the new load time lies further from the
     * offset than the drift, which is capped at ten minutes. Example: offset 4,998,000, loads at
     * 4,999,000 and 4,999,500 give a drift of 500; 4,999,500 exceeds 4,998,500, so the result is
     * an hour ago.
     */
    public long estimateServerTime(long lastExperimentLoadTime, long newExperimentLoadTime) {
        final long serverOffset = getServerOffset();
        final long newExperimentAge = getServerTime() - serverOffset;
        final long elapsedSinceLastUpdate = newExperimentLoadTime - lastExperimentLoadTime;

        final long allowedClockDrift = Math.min(elapsedSinceLastUpdate, 10 * 60 * 1000); // 10 minutes
        if (elapsedSinceLastUpdate > newExperimentAge ||
                newExperimentLoadTime < serverOffset - allowedClockDrift ||
                newExperimentLoadTime > serverOffset + allowedClockDrift) {
            return getHourAgo();
        } else {
            return serverOffset + elapsedSinceLastUpdate;
        }
    }

    private long lastWallTime = 0;
    private long lastElapsedTime = 0;

    /**
     * Static, so every ServerClock instance shares one offset.
     */
    private static final AtomicLong serverOffset = new AtomicLong(0);
}
