/*
 * Callback interface with a single onFlush notification method.
 */
package com.apptimize;

interface FlushListener {
    void onFlush();
}
