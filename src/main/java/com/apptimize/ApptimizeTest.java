package com.apptimize;

/**
 * A code-block test: subclasses declare one public no-argument method per variant,
 * and {@link #baseline()} for the default behaviour.
 */
public abstract class ApptimizeTest {
    public abstract void baseline();
}
