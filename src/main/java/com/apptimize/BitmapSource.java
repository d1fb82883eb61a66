package com.apptimize;

/**
 * A state holder kept in step across the app's processes: a checksum of its state plus hooks.
 */
public interface BitmapSource {
    /** Checksum of the state; equal in two processes holding equal state. */
    long checksum();

    default void onResume() {
    }

    default void onPause() {
    }

    default void onDestroy() {
    }

    /** Schedules a save of the persisted state. */
    default void saveSoon() {
    }

    /** Tells the other processes the current checksum. */
    default void commit() {
    }

    /** Reloads the persisted state. */
    default void load() {
    }

    /** Called once persisted values have been written. */
    default void onSaved() {
        commit();
    }
}
