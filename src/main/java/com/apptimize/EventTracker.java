package com.apptimize;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;

// Handle of the SDK's dispatcher thread: runs posted and timed work there (the event queue's
// writer and flush timer among it) and keeps the method bridges (Fetcher) that share calls
// between the holders of one state.
public class EventTracker {
    public static int mode;

    private static final String TAG = EventTracker.class.getSimpleName();

    private Thread thread;
    private ScheduledThreadPoolExecutor executor;
    private final List<Fetcher> peers = new ArrayList<>();

    // Records an SDK-internal event on the running experiment manager.
    public static void track(String event) {
        ExperimentManager manager = Apptimize.experimentManager;
        if (manager != null && event != null) {
            manager.track(event, EventKind.a, null);
        }
    }

    // Starts the dispatcher thread if it is not running yet.
    public synchronized void ensureReady() {
        if (executor == null) {
            executor = new ScheduledThreadPoolExecutor(1, task -> thread = new Thread(task, TAG));
            executor.prestartCoreThread();
        }
    }

    // The dispatcher thread as an executor, for work that runs later or repeatedly there.
    public synchronized ScheduledExecutorService getExecutor() {
        ensureReady();
        return executor;
    }

    // True when the caller runs on the dispatcher thread.
    public synchronized boolean isEnabled() {
        return thread != null && Thread.currentThread() == thread;
    }

    public void checkThread() {
        if (!isEnabled()) {
            Logger.warn(TAG, "called off the dispatcher thread: " + Thread.currentThread().getName(), new IllegalStateException());
        }
    }

    public void assertInThread() {
        checkThread();
    }

    // Runs the task on the dispatcher thread: at once when already there, else posted.
    public void post(Runnable task) {
        if (isEnabled()) {
            task.run();
            return;
        }
        getExecutor().execute(task);
    }

    synchronized void addPeer(Fetcher fetcher) {
        peers.add(fetcher);
    }

    synchronized List<Fetcher> peersOf(Fetcher sender) {
        List<Fetcher> result = new ArrayList<>();
        for (Fetcher peer : peers) {
            if (peer != sender && peer.sameChannel(sender)) {
                result.add(peer);
            }
        }
        return result;
    }
}
