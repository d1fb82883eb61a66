/*
 * A callback with no arguments and no result, run through invoke.
 */
package com.apptimize;

interface Invocation {
    void invoke();
}
