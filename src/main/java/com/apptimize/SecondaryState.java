/*
 * An enum with two constants, SECONDARY and DEFAULT, and no further data.
 */
package com.apptimize;

enum SecondaryState {
    SECONDARY,
    DEFAULT
}
