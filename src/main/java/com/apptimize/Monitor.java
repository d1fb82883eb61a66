package com.apptimize;

// Proxy that runs a method of its target, looked up by key, on the dispatcher thread.
public class Monitor {
    static final String TAG = Monitor.class.getSimpleName();

    private final Fetcher fetcher;

    public Monitor(MethodDispatcher dispatcher, Fetcher fetcher) {
        this.fetcher = fetcher;
    }

    // The fetcher holds the dispatcher's by-name method, which runs the target's method for key.
    public void invoke(String key, Object... args) {
        fetcher.runOnThread(key, args);
    }
}
