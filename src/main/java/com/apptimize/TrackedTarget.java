package com.apptimize;

/** The key of a dialog or popup window root. */
public interface TrackedTarget {
    Object getTarget();
}
