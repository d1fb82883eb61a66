package com.apptimize;

/** A hook-captured lifecycle event that knows how to deliver itself. */
public interface LifecycleEvent {
    void dispatch();
}
