/*
 * Debug record of a start delay, an end delay and an interval, copied from either builder type.
 * The simple builder has one delay, which becomes the start delay, and its end delay is fixed at
 * 0. putFields writes the three values under startDelay, endDelay and timingInterval.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Record of timing values (start/end delay and interval).
 */
class TimingRequest extends Debug {
    private final long startDelay;
    private final long endDelay;
    private final long interval;

    protected TimingRequest(TimingBuilder<?> builder) {
        super(builder);
        this.startDelay = TimingBuilder.startDelayOf(builder);
        this.endDelay = TimingBuilder.endDelayOf(builder);
        this.interval = TimingBuilder.intervalOf(builder);
    }

    protected TimingRequest(SimpleTimingBuilder<?> builder) {
        super(builder);
        this.startDelay = SimpleTimingBuilder.delayMsOf(builder);
        this.endDelay = 0;
        this.interval = SimpleTimingBuilder.intervalMsOf(builder);
    }

    @Override
    protected void putFields(JSONObject object) throws JSONException {
        object.put("startDelay", startDelay);
        object.put("endDelay", endDelay);
        object.put("timingInterval", interval);
    }
}
