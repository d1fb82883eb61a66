package com.apptimize;

import java.util.Map;

/**
 * Reports SDK errors (an EventType or ConfigError kind, with optional details) as events.
 */
public class ErrorReporter {
    private static final String TAG = ErrorReporter.class.getSimpleName();

    public void report(Enum<?> kind) {
        report(kind, null);
    }

    /** payload: an exception (its message), a map of details, or any value (its text). */
    public void report(Enum<?> kind, Object payload) {
        String details = null;
        if (payload instanceof Throwable) {
            details = String.valueOf(((Throwable) payload).getMessage());
        } else if (payload != null && !(payload instanceof Map)) {
            details = payload.toString();
        }
        ErrorMap data = new ErrorMap(this, kind.name(), details);
        if (payload instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) payload).entrySet()) {
                data.put(String.valueOf(entry.getKey()), entry.getValue());
            }
        }
        post(kind, data);
    }

    /**
     * Logs the event and records it on the running experiment manager, on a worker: callers report while
     * holding their own locks (ConfigSyncManager, ConfigLoader), and track takes the manager's.
     */
    public void post(final Enum<?> kind, final Map<String, Object> data) {
        Logger.warn(TAG, kind + " " + data);
        final ExperimentManager manager = Apptimize.experimentManager;
        if (manager != null) {
            ExecutorHolder.workerExecutor.execute(() -> manager.track(kind.name(), EventKind.a, data));
        }
    }
}
