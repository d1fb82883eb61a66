package com.apptimize;

// Kind of a tracked event; a and k are not counted in the session results.
public enum EventKind {
    a, b, c, g, k;

    // Prefix of this kind's session metric names.
    public String getV3Prefix() {
        return name() + ".";
    }

    // Name of this kind sent to the live-preview peer.
    public String getKey() {
        return name();
    }
}
