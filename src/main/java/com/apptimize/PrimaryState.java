/*
 * Two states, PRIMARY and DEFAULT.
 */
package com.apptimize;

enum PrimaryState {
    PRIMARY,
    DEFAULT
}
