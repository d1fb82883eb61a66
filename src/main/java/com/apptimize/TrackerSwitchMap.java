/*
 * Maps enum ordinals to case numbers for switches over LifecyclePhase and ForegroundState. Each
 * array is sized to its enum's value count, and any constant not set here maps to 0.
 */
package com.apptimize;

/** Switch tables of ActivityTracker. */
final class TrackerSwitchMap {
    static final int[] phase = new int[LifecyclePhase.values().length];
    static final int[] state = new int[ForegroundState.values().length];

    static {
        phase[LifecyclePhase.LAUNCHED.ordinal()] = 1;
        phase[LifecyclePhase.BACKGROUND.ordinal()] = 2;
        phase[LifecyclePhase.RESUMED.ordinal()] = 3;

        state[ForegroundState.ACTIVE.ordinal()] = 1;
        state[ForegroundState.PAUSING.ordinal()] = 2;
        state[ForegroundState.INITIAL.ordinal()] = 3;
        state[ForegroundState.INACTIVE.ordinal()] = 4;
    }

    private TrackerSwitchMap() {}
}
