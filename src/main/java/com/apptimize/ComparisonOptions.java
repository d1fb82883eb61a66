package com.apptimize;

/**
 * Options of a segment comparison (defaults only).
 */
class ComparisonOptions {
    ComparisonOptions() {
    }
}
