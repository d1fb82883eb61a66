package com.apptimize;

/**
 * Configuration store handed to the event queue.
 */
interface ConfigStore {
}
