package com.apptimize;

/**
 * Owner of timing pairs.
 */
class TimingMonitor {
}
