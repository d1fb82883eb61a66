package com.apptimize;

/** Holds a pending value that ClearFieldTask resets. */
class FieldHolder {
    Object pending;
}
