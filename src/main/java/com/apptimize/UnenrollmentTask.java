/*
 * Task that reports an unenrollment: run passes the stored test info and reason to the listener's
 * onUnenrolledInTest, on whichever thread runs the task.
 */
package com.apptimize;

/** Tells the enrollment listener that the user left a test. */
class UnenrollmentTask extends BaseTask {
    final ExperimentManager manager;
    final Apptimize.OnTestEnrollmentChangedListener listener;
    final ApptimizeTestInfo testInfo;
    final Apptimize.UnenrollmentReason reason;

    UnenrollmentTask(ExperimentManager manager, Apptimize.OnTestEnrollmentChangedListener listener,
                     ApptimizeTestInfo testInfo, Apptimize.UnenrollmentReason reason) {
        this.manager = manager;
        this.listener = listener;
        this.testInfo = testInfo;
        this.reason = reason;
    }

    @Override
    public void run() {
        listener.onUnenrolledInTest(testInfo, reason);
    }
}
