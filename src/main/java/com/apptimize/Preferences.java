package com.apptimize;

/**
 * Preferences handed to the event queue.
 */
interface Preferences {
}
