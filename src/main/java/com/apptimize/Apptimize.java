package com.apptimize;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

// Public SDK entry class: process-wide state and the host app's listener types.
public final class Apptimize {
    public static int controlFlag;
    public static int k;

    static final String logTag = Apptimize.class.getSimpleName();
    static final AtomicBoolean A = new AtomicBoolean(false);

    static ProcessStateCache logger;
    static ExperimentManager experimentManager;
    static final List<OnExperimentsProcessedListener> experimentsProcessedListeners = new CopyOnWriteArrayList<>();

    private static volatile boolean disabled;

    private Apptimize() {
    }

    public interface OnExperimentRunListener {
        void onExperimentRun(String experimentName, String variantName, boolean firstRun);
    }

    public interface OnTestRunListener {
        void onTestRun(ApptimizeTestInfo testInfo, IsFirstTestRun isFirstTestRun);
    }

    public interface OnTestEnrollmentChangedListener {
        void onEnrolledInTest(ApptimizeTestInfo testInfo);

        void onUnenrolledInTest(ApptimizeTestInfo testInfo, UnenrollmentReason reason);
    }

    public interface OnExperimentsProcessedListener {
        void onExperimentsProcessed();
    }

    public enum UnenrollmentReason {
        CUSTOMER_USER_ID_CHANGED,
        VARIANT_CHANGED
    }

    public enum IsFirstTestRun {
        YES, NO
    }

    // Diagnostics were turned on for this device.
    static void a() {
        Logger.notice(logTag, "diagnostics enabled for device " + Bootstrapper.getDeviceId());
    }

    // A notice from the SDK to the host app developer.
    static void c(String message) {
        Logger.notice(logTag, message);
    }

    // The first experiments have been processed.
    static void e() {
        Logger.info(logTag, "experiments processed");
    }

    // Turns the SDK off for this process (server control message).
    static void disable() {
        disabled = true;
        ExperimentManager manager = experimentManager;
        experimentManager = null;
        if (manager != null) {
            manager.shutdown();
        }
    }

    static boolean isDisabled() {
        return disabled;
    }
}
