package com.apptimize;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

// Fetches the experiment config from the back-end URLs and hands it to the experiment manager.
public class ApiResponseHandler {
    static final String TAG = ApiResponseHandler.class.getSimpleName();
    private static final long FETCH_TIMEOUT_MS = 10000L;

    private static final Object fetchLock = new Object();
    private static boolean fetchFinished;
    private static boolean fetchFailed;

    // Gets each config answer first; when it reports the answer handled, nothing is applied.
    public interface ResponseListener {
        void onResponse(JSONObject response) throws JSONException;

        boolean isHandled();
    }

    ResponseListener callback;
    final ConfigSource configSource;
    final ExperimentManager syncManager;
    private final List<String> urls;
    private final String urlsHash;
    private final ApiClient apiClient;
    private boolean running;

    public ApiResponseHandler(ConfigSource configSource, ExperimentManager syncManager, List<String> urls) {
        this.configSource = configSource;
        this.syncManager = syncManager;
        this.urls = new ArrayList<>(urls);
        this.urlsHash = Integer.toHexString(this.urls.hashCode());
        this.apiClient = new ApiClient(this, null);
    }

    // A fetch has ended: its config was applied (true) or the listener took it (false).
    static void onFetchFinished(boolean applied) {
        synchronized (fetchLock) {
            fetchFinished = true;
            fetchLock.notifyAll();
        }
        Logger.debug(TAG, applied ? "config applied" : "config handled by listener");
    }

    // A fetch has failed (no answer, or one that does not parse): nothing more will come of it.
    static void onFetchFailed() {
        synchronized (fetchLock) {
            fetchFailed = true;
            fetchLock.notifyAll();
        }
    }

    // One fetch try; true when an answer was handled within the timeout, false at once when it failed.
    boolean attempt() {
        synchronized (fetchLock) {
            fetchFinished = false;
            fetchFailed = false;
        }
        new UrlRequestTask(urls, apiClient, urlsHash).run();
        long deadline = System.currentTimeMillis() + FETCH_TIMEOUT_MS;
        synchronized (fetchLock) {
            while (!fetchFinished) {
                if (fetchFailed) {
                    return false;
                }
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) {
                    return false;
                }
                try {
                    fetchLock.wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
            return true;
        }
    }

    void onAttemptsFailed() {
        Logger.warn(TAG, "no config fetched from " + urls);
    }

    synchronized void complete() {
        running = false;
    }

    // Refetches the config now unless a fetch is running.
    public void reload() {
        synchronized (this) {
            if (running) {
                return;
            }
            running = true;
        }
        ExecutorHolder.workerExecutor.execute(new EnvironmentCheckTask(this, configSource));
    }
}
