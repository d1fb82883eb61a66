package com.apptimize;

/** Clock used when evaluating a config. */
public interface PollTimer {
    long now();
}
