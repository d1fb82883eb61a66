package com.apptimize;

/** Told when the experiments of the state changed. */
public interface TestListener {
    void onChange();
}
