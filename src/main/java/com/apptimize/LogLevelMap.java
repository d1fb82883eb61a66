/*
 * Maps each LogLevel ordinal to a case number, from VERBOSE as 1 up to ERROR as 5; DEBUG's ordinal
 * reads 2.
 */
package com.apptimize;

/** Maps ApptimizeOptions.LogLevel ordinals to the cases of ProcessStateCache.log. */
final class LogLevelMap {
    /**
     * Sized to every LogLevel constant, so a constant not set below reads the array default 0.
     */
    static final int[] ordinalToCase = new int[ApptimizeOptions.LogLevel.values().length];

    static {
        ordinalToCase[ApptimizeOptions.LogLevel.VERBOSE.ordinal()] = 1;
        ordinalToCase[ApptimizeOptions.LogLevel.DEBUG.ordinal()] = 2;
        ordinalToCase[ApptimizeOptions.LogLevel.INFO.ordinal()] = 3;
        ordinalToCase[ApptimizeOptions.LogLevel.WARNING.ordinal()] = 4;
        ordinalToCase[ApptimizeOptions.LogLevel.ERROR.ordinal()] = 5;
    }

    private LogLevelMap() {
    }
}
