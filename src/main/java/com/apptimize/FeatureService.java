/*
 * Uploads session results to a back-end by HTTP POST and decides when uploads happen.
 * scheduleUpload arms one delayed task that clears its handle, runs a FeatureFlushTask, then calls
 * uploadNow. uploadNow hands manager.upload to the worker executor. postResults builds the JSON
 * body and performs the request. The owner, the pending handle and the closed flag are guarded by
 * the instance lock, and nothing is scheduled or sent before setOwner or after close.
 */
package com.apptimize;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uploads the session results with the stored events to the back-end, now or a little
 * after a change.
 */
public class FeatureService {
    private static final String TAG = FeatureService.class.getSimpleName();
    /**
     * Ten seconds pass between the first change and the flush-and-upload. Changes arriving
     * meanwhile are covered by that one run.
     */
    static final long UPLOAD_DELAY_MS = 10000L;
    private static final int TIMEOUT_MS = 30000;

    final SessionTracker sessionTracker;
    private final ConfigSource config;
    private final String uploadUrl;
    private ExperimentManager owner;
    private ScheduledFuture<?> scheduled;
    private boolean closed;

    public FeatureService(ConfigSource config, SessionTracker sessionTracker, String uploadUrl) {
        this.config = config;
        this.sessionTracker = sessionTracker;
        this.uploadUrl = uploadUrl;
    }

    /** Registers the manager whose results are uploaded. */
    synchronized void setOwner(ExperimentManager owner) {
        this.owner = owner;
    }

    /** Uploads now, off the calling thread. */
    void uploadNow() {
        // The owner is read under the lock into a local, so the worker uses the manager seen now
        // even if setOwner replaces it later.
        final ExperimentManager manager;
        synchronized (this) {
            if (closed || owner == null) {
                return;
            }
            manager = owner;
        }
        ExecutorHolder.workerExecutor.execute(new Runnable() {
            @Override
            public void run() {
                manager.upload();
            }
        });
    }

    /** Something changed: results are saved and uploaded after a delay (once per delay). */
    synchronized void scheduleUpload() {
        // A non-null handle means a run is already pending, so further calls within the delay are
        // dropped rather than queued.
        if (closed || owner == null || scheduled != null) {
            return;
        }
        scheduled = ExecutorHolder.scheduledExecutor.schedule(new Runnable() {
            @Override
            public void run() {
                synchronized (FeatureService.this) {
                    // The handle is cleared before flushing, so a change during the flush or
                    // upload can schedule a new run instead of being dropped.
                    scheduled = null;
                }
                new FeatureFlushTask(FeatureService.this, config).run();
                // uploadNow re-checks closed, so a close that raced this run stops the upload but
                // not the flush already done.
                uploadNow();
            }
        }, UPLOAD_DELAY_MS, TimeUnit.MILLISECONDS);
    }

    /** Shuts the service down: nothing more is scheduled or sent. */
    synchronized void close() {
        closed = true;
        if (scheduled != null) {
            // cancel(false) does not interrupt a run already in progress. That run ends in
            // uploadNow, which sees closed and returns.
            scheduled.cancel(false);
            scheduled = null;
        }
    }

    /**
     * Posts the results; returns the connection after the server answered with success, else null.
     */
    HttpURLConnection postResults(List<ConfigGroup> experiments, ConfigEvent state, Callback session, Map<String, Boolean> flags,
                        Map<String, Object> userAttributes, long sessionTime, List<JSONObject> events, Scope current) {
        // With no upload URL nothing is contacted, and the result is the same null as a failed
        // upload.
        if (uploadUrl == null) {
            return null;
        }
        HttpURLConnection connection = null;
        try {
            JSONObject body = new JSONObject();
            body.put("appKey", config.getAppKey());
            body.put("deviceId", Bootstrapper.getDeviceId());
            body.put("sessionId", sessionTracker.getSessionId());
            body.put("stateId", state.getStateId());
            body.put("sessionTime", sessionTime);
            body.put("stamp", session.getStamp());
            body.put("experimentCount", experiments.size());
            body.put("variants", new JSONArray(sessionTracker.getVariantIds()));
            // A null scope sends an empty enrolled list rather than leaving the key out.
            body.put("enrolled", current == null ? new JSONArray() : new JSONArray(current.getEnrolledIds()));
            body.put("metrics", sessionTracker.getMetrics());
            body.put("flags", new JSONObject(flags));
            body.put("attributes", new JSONObject(userAttributes));
            body.put("events", new JSONArray(events));
            // The body is encoded once up front so its exact byte count can be set as the fixed
            // streaming length. For example, a 1,200-byte body is sent with that length and
            // without buffering.
            byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);

            connection = (HttpURLConnection) new URL(uploadUrl).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setFixedLengthStreamingMode(bytes.length);
            ApptimizeUtils.tagCurrentThread();
            OutputStream out = connection.getOutputStream();
            try {
                out.write(bytes);
            } finally {
                out.close();
            }
            int code = connection.getResponseCode();
            // Only 2xx counts as success: 204 returns the connection, while 304 or 500 logs a
            // warning, disconnects and returns null.
            if (code < 200 || code >= 300) {
                Logger.warn(TAG, "upload failed: HTTP " + code);
                connection.disconnect();
                return null;
            }
            // On success the open connection is returned, so reading the reply and disconnecting
            // are left to the caller.
            return connection;
        } catch (IOException | JSONException | RuntimeException e) {
            Logger.error(TAG, "upload failed", e);
            if (connection != null) {
                connection.disconnect();
            }
            return null;
        }
    }
}
