package com.apptimize;

/**
 * The SDK's start-up steps, run in a fixed order by StartupSequenceTask. Each step runs
 * the task given for it (none for a step that has nothing to do).
 */
class StartupSequence {
    static int runCounter;

    private final Runnable[] steps;
    private volatile boolean started;

    /** Steps in order: prepare, load configuration, restore state, register callbacks, set up networking,
     * start tracking, apply experiments, schedule updates, notify listeners. */
    StartupSequence(Runnable... steps) {
        this.steps = steps;
    }

    private void step(int index) {
        if (index < steps.length && steps[index] != null) {
            steps[index].run();
        }
    }

    void prepare() {
        step(0);
    }

    void loadConfiguration() {
        step(1);
    }

    void restoreState() {
        step(2);
    }

    void registerCallbacks() {
        step(3);
    }

    void setUpNetworking() {
        step(4);
    }

    void startTracking() {
        step(5);
    }

    void applyExperiments() {
        step(6);
    }

    void scheduleUpdates() {
        step(7);
    }

    void notifyListeners() {
        step(8);
    }

    void markStarted() {
        started = true;
    }

    boolean isStarted() {
        return started;
    }
}
