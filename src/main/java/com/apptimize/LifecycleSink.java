package com.apptimize;

/** Source of activity callbacks and target of lifecycle events. */
public interface LifecycleSink {
    void addListener(ActivityListener listener);

    void dispatch(LifecycleEvent event);
}
