package com.apptimize;

/** Tells the manager which variants a new state enrolls the user in and which it drops. */
class StateMergeHandler {
    private final ExperimentManager manager;

    StateMergeHandler(ExperimentManager manager) {
        this.manager = manager;
    }

    void onEnrolled(Variant variant) {
        manager.notifyEnrolled(variant);
    }

    void onUnenrolled(Variant variant) {
        manager.notifyUnenrolled(variant, Apptimize.UnenrollmentReason.VARIANT_CHANGED);
    }
}
