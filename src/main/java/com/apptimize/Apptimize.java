/*
 * Holds process-wide SDK state in static fields and wires it together in setup. setup validates
 * the properties and starts the bootstrapper with the context. It then builds storage, the event
 * queue, the experiment manager, the config fetcher, the realtime session and the view tracker,
 * and returns an initialized SdkCore. The manager and the process-state cache are published
 * through volatile statics; disable clears the manager and shuts it down. The nested listener
 * types and enums are what the host app implements or receives.
 */
package com.apptimize;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

// Public SDK entry class: process-wide state and the host app's listener types.
public final class Apptimize {
    public static int controlFlag;
    public static int dispatchFlag;

    static final String logTag = Apptimize.class.getSimpleName();
    static final AtomicBoolean experimentsProcessed = new AtomicBoolean(false);

    /**
     * Replaced on each setup call; volatile so other threads read the newest instance.
     */
    static volatile ProcessStateCache logger;
    static volatile ExperimentManager experimentManager;
    static final List<OnExperimentsProcessedListener> experimentsProcessedListeners = new CopyOnWriteArrayList<>();

    /**
     * Only disable sets this, and nothing here clears it; volatile so isDisabled on any thread
     * sees that write.
     */
    private static volatile boolean disabled;

    private Apptimize() {
    }

    // Builds the SDK's parts from the settings, starts them and returns the SdkCore the host app calls.
    public static SdkCore setup(Context context, String appKey, ApptimizeOptions options, Properties properties) {
        SdkCore.validateProperties(properties);
        String serverUrl = SdkCore.resolveServerUrl(properties);
        ConfigSource config = new ConfigSource(context, appKey, serverUrl);
        Context app = config.getContext();
        // The parts built below read the device id (ProcessStateCache's lists and cache file): it needs the context first.
        Bootstrapper.start(ContextInfo.from(app));

        DatabaseHelper primary = new DatabaseHelper(app, DatabaseHelper.LOCK);
        // Built from the same lock name with a "-preview" suffix, so it is distinct from the
        // primary helper; it gets the same service as the primary helper below.
        DatabaseHelper secondary = new DatabaseHelper(app, DatabaseHelper.LOCK + "-preview");
        PropertyBag settings = new PropertyBag();
        EventQueue2 events = new EventQueue2(primary, settings, null, config,
                EventQueue.create(primary, config, config.getDispatcher().getExecutor()), null);
        // Must follow the EventQueue2 construction, since both helpers take the strategy that
        // events built from primary.
        primary.service = events.strategy;
        secondary.service = events.strategy;

        // A customer user id saved by an earlier run labels this run's records too.
        String userId = UserIdStore.load(app);
        // Its session id is read for both the manager and the realtime session, so the two share
        // one id.
        SessionTracker session = new SessionTracker(app);
        // Logging is on only when getLoggingEnabled returns exactly Boolean.TRUE; null and false
        // both turn it off.
        logger = new ProcessStateCache(app, config, true, Boolean.TRUE.equals(SdkCore.getLoggingEnabled(properties)));
        // A snapshot: listeners added to experimentsProcessedListeners after this line do not
        // reach this manager, and FirstProcessedListener is always appended last.
        List<OnExperimentsProcessedListener> processed = new ArrayList<>(experimentsProcessedListeners);
        processed.add(new FirstProcessedListener());
        // The attribute store given here is empty: has is always false, lookup null, getAll an
        // empty map, so every AttributeSource condition resolves to null.
        ExperimentManager manager = new ExperimentManager(new ConfigLoader(primary, config, false), events,
                Collections::emptyList, session, settings, new FlagStore(), new GroupStore(), new EnrollmentStore(app),
                null, null, null, processed, new AttributeStore() {
                    @Override
                    public Map<String, Object> getAll() {
                        return Collections.emptyMap();
                    }

                    @Override
                    public boolean has(String name) {
                        return false;
                    }

                    @Override
                    public Object lookup(String name) {
                        return null;
                    }
                }, session.getSessionId(), appKey, userId, Collections.<String, Object>emptyMap(),
                Collections.<String, Object>emptyMap(), primary, secondary, new RemoteDataStore(),
                new FeatureService(config, session, serverUrl), app, config, new DeviceInfoProvider(),
                SdkCore.isDebugMode(properties), true, SdkCore.isTestingEnabled(properties));
        // Published before core.initialize and the first reload; a later setup call replaces it.
        experimentManager = manager;

        // A null server URL gives the fetcher an empty URL list and skips the first reload below,
        // though a set poll interval still schedules reloads.
        ApiResponseHandler fetcher = new ApiResponseHandler(config, manager,
                serverUrl == null ? Collections.<String>emptyList() : Collections.singletonList(serverUrl));
        String channel = SdkCore.resolveChannel(properties);
        RealtimeSession realtime = new RealtimeSession(appKey, SdkCore.resolveSourceName(properties), session.getSessionId(),
                channel == null ? "" : channel, new ConnectionFactory(config.getConnectionHost()), manager, fetcher, config, false);
        LifecycleTracker lifecycle = LifecycleTracker.getInstance(app);
        realtime.subscribe(new ActivityTracker(lifecycle, config, logger));
        TaskQueue queue = new TaskQueue(ExecutorHolder.singleExecutor);
        new ViewTracker(app.getClassLoader(), lifecycle, realtime, config, manager, queue,
                new ImageCache(app, queue, ExecutorHolder.workerExecutor, Settings.evaluationMode, config), false);

        SdkCore core = new SdkCore(manager, realtime, config, app, appKey, primary, secondary, options, properties, true);
        core.initialize();
        if (serverUrl != null) {
            // Returns at once; the fetch runs on the worker executor, and reload does nothing
            // while a fetch is still running.
            fetcher.reload();
        }
        // A null interval means no polling; a bad one is logged and setup still returns. With a
        // fixed delay of, say, 60000 ms, the first reload comes 60 s after setup, then 60 s after
        // each reload call returns.
        try {
            Long poll = SdkCore.getPollIntervalMillis(properties);
            if (poll != null) {
                ExecutorHolder.scheduledExecutor.scheduleWithFixedDelay(fetcher::reload, poll, poll, TimeUnit.MILLISECONDS);
            }
        } catch (ConfigurationException e) {
            Logger.warn(logTag, "no config polling: bad poll interval", e);
        }
        return core;
    }

    // Removes a processed-listener later, on the SDK's task thread (ListenerRemovalTask).
    public static void removeOnExperimentsProcessedListener(OnExperimentsProcessedListener listener) {
        new ListenerRemovalScheduler(listener).run();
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
    static void logDiagnosticsEnabled() {
        Logger.notice(logTag, "diagnostics enabled for device " + Bootstrapper.getDeviceId());
    }

    // A notice from the SDK to the host app developer.
    static void notice(String message) {
        Logger.notice(logTag, message);
    }

    // The first experiments have been processed.
    static void logExperimentsProcessed() {
        Logger.info(logTag, "experiments processed");
    }

    // Turns the SDK off for this process (server control message).
    static void disable() {
        disabled = true;
        // Reads the volatile field once, so the null check and shutdown act on the same instance
        // even if setup replaces the field meanwhile.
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
