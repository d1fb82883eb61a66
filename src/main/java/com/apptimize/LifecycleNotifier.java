package com.apptimize;

/** Source of app lifecycle transitions. */
public interface LifecycleNotifier {
    void addListener(LifecycleListener listener);
}
