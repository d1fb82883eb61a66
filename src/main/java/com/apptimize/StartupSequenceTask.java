/*
 * Runs the StartupSequence steps in a fixed order, from prepare to markStarted, and bumps the
 * shared run counter when BaseTask.countingEnabled is set.
 */
package com.apptimize;

class StartupSequenceTask extends BaseTask {
    final StartupSequence sequence;

    StartupSequenceTask(StartupSequence startupSequence) {
        super();
        sequence = startupSequence;
    }

    @Override
    public void run() {
        // Read before the steps, so if any step throws, the later steps and the counter update are
        // skipped.
        int counter = StartupSequence.runCounter;
        sequence.prepare();
        sequence.loadConfiguration();
        sequence.restoreState();
        sequence.registerCallbacks();
        sequence.setUpNetworking();
        sequence.startTracking();
        sequence.applyExperiments();
        sequence.scheduleUpdates();
        sequence.notifyListeners();
        sequence.markStarted();
        // Writes back the value read before the steps plus one, so for example 3 becomes 4.
        if (BaseTask.countingEnabled) {
            counter++;
            StartupSequence.runCounter = counter;
        }
    }
}
