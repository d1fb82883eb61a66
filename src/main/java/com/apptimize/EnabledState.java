/*
 * Two-valued switch, ENABLED or DISABLED, with no fields or methods.
 */
package com.apptimize;

enum EnabledState {
    ENABLED,
    DISABLED
}
