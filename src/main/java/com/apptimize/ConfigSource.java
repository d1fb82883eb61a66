/*
 * Builds one instance of each shared SDK service (dispatcher, error reporter, timer factory,
 * device identity, connection host) at construction and hands the same instances out on every
 * call. Many accessors return this, so clock, environment, status and timing all resolve to the
 * same object. Tasks given to its executor run on the caller's thread. isActive and isEnabled both
 * follow Apptimize.isDisabled.
 */
package com.apptimize;

import android.content.Context;

import java.util.concurrent.Executor;

// The SDK context handed to most components: creates and holds the shared parts.
public class ConfigSource {
    /**
     * 30000 ms = 30 s between event uploads.
     */
    private static final long EVENT_INTERVAL_MS = 30000L;
    /**
     * 7 × 24 × 60 × 60 × 1000 = 604800000 ms, one week.
     */
    private static final long EVENT_MAX_AGE_MS = 7L * 24 * 60 * 60 * 1000;

    private final Context context;
    private final String appKey;
    private final String configUrl;
    private final long sessionStart;
    private final EventTracker dispatcher;
    private final ErrorReporter errorReporter;
    private final TimerFactory timerFactory;
    private final DeviceIdentity identity;
    private final ConnectionHost connectionHost;
    private final Executor executor;

    public ConfigSource(Context context, String appKey, String configUrl) {
        // Prefers the application context so the held context outlives any single component; falls
        // back to the given one when that is null.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.appKey = appKey;
        this.configUrl = configUrl;
        // Fixed once per instance; now() keeps reading the live clock.
        this.sessionStart = System.currentTimeMillis();
        this.dispatcher = new EventTracker();
        this.errorReporter = new ErrorReporter();
        this.timerFactory = new TimerFactory();
        // Built from the resolved context, not the one passed in.
        this.identity = new DeviceIdentity(this.context);
        this.connectionHost = new ConnectionHost();
        this.executor = new Executor() {
            @Override
            public void execute(Runnable command) {
                command.run();
            }
        };
    }

    public Context getContext() {
        return context;
    }

    public String getAppKey() {
        return appKey;
    }

    // The back-end URL the config is fetched from.
    public String getConfigUrl() {
        return configUrl;
    }

    // Dispatcher thread handle.
    public EventTracker getDispatcher() {
        return dispatcher;
    }

    // Error and diagnostic reporting.
    public ErrorReporter getErrorReporter() {
        return errorReporter;
    }

    public TimerFactory getTimerFactory() {
        return timerFactory;
    }

    public DeviceIdentity getIdentity() {
        return identity;
    }

    public ConnectionHost getConnectionHost() {
        return connectionHost;
    }

    // Runs each task on the calling thread before execute returns.
    public Executor getExecutor() {
        return executor;
    }

    public ConfigSource getSessionConfig() {
        return this;
    }

    // Clock.
    public ConfigSource getClock() {
        return this;
    }

    public long now() {
        return System.currentTimeMillis();
    }

    // Environment: versions and background execution.
    public ConfigSource getEnvironment() {
        return this;
    }

    public String getSdkVersion() {
        return ApptimizeUtils.getSdkVersion();
    }

    public String getAppVersion() {
        return ApptimizeUtils.getVersionName(context);
    }

    /**
     * Runs on the executor passed in, not on this instance's own executor.
     */
    public void execute(Executor executor, Runnable task) {
        executor.execute(task);
    }

    // SDK status: active while the SDK has not been disabled.
    public ConfigSource getStatus() {
        return this;
    }

    public boolean isActive() {
        return !Apptimize.isDisabled();
    }

    public ConfigSource getState() {
        return this;
    }

    public boolean isEnabled() {
        // Same test as isActive, so the two never differ.
        return !Apptimize.isDisabled();
    }

    // Event upload timing.
    public ConfigSource getTiming() {
        return this;
    }

    public long getSessionStart() {
        return sessionStart;
    }

    public long getInterval() {
        return EVENT_INTERVAL_MS;
    }

    public long getMaxAge() {
        return EVENT_MAX_AGE_MS;
    }
}
