package com.apptimize;

/**
 * Evaluation family of a comparison.
 */
enum ValueKind {
    NUMBER,
    STRING,
    REAL_LIST,
    STRING_SET,
    STRING_MAP,
    CONDITION_LIST,
    NOT_SUPPORTED
}
