/*
 * Calls an OnTestRunListener with one test's info on the thread that runs this task, turning the
 * stored boolean into Apptimize.IsFirstTestRun.
 */
package com.apptimize;

class TestRunNotifier extends BaseTask {
    final ExperimentManager manager;
    final Apptimize.OnTestRunListener listener;
    final ApptimizeTestInfo testInfo;
    final boolean firstRun;

    TestRunNotifier(ExperimentManager experiments, Apptimize.OnTestRunListener onTestRunListener, ApptimizeTestInfo testInfo, boolean isFirstRun) {
        super();
        this.manager = experiments;
        this.listener = onTestRunListener;
        this.testInfo = testInfo;
        this.firstRun = isFirstRun;
    }

    @Override
    public void run() {
        // true maps to YES and false to NO.
        listener.onTestRun(testInfo, firstRun ? Apptimize.IsFirstTestRun.YES : Apptimize.IsFirstTestRun.NO);
    }
}
