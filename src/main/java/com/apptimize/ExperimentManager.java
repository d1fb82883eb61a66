/*
 * Coordinates client-side experiment state: it merges attributes, builds an EvalScope snapshot of
 * attributes, flags, groups and maps, and hands each sync to experimentRunner, a ConfigSyncManager
 * that owns the current config event, snapshot and synced enrolled ids. Enrollment calls
 * (enrollByName, enrollById) record participation in enrollmentStore, sessionTracker and
 * eventSink, and tracking calls feed sessionTracker metrics and eventSink events; both then
 * schedule an upload through featureService. Listener callbacks are read under the object lock and
 * posted to the main thread outside it. Shared mutable state (selectedIds, enrolledIds,
 * testInfoCache, the listeners) is guarded by synchronizing on this, and most public entry points
 * return early once shutdown has set disposed. The constructor ends by calling refresh, so the
 * first sync starts during construction.
 */
package com.apptimize;

import android.content.Context;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

public class ExperimentManager {

    static final String TAG = ExperimentManager.class.getSimpleName();
    /**
     * Filled once by the static initializer and read by fixed index throughout the class, both as
     * log text and as map keys, so moving an entry changes every lookup that uses its index.
     */
    private static final String[] stringTable;

    static {
        // Entries are XOR-obfuscated and decoded once at class load
        String[] encoded = {
                "", "", "", "", "", "",
                "", "", "", "", "", "",
                "", "", "", "", "", "",
                "", "", "", "", "", "",
                "", "", "", "", "", "",
                "", "", "", "", "", "",
                "", "", "", "", "", "",
                "", "", "", "", "", "",
                "", "", "", "", "", "",
                "", "", "", "", "", "",
                "", "", "", "", "", "",
                "", "", "", "", "", "",
                "", "", "", "", "", ""
        };
        // The decoded array matches the encoded one position for position, so each index keeps its
        // meaning after decoding.
        String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            decoded[index] = decode(encoded[index]);
        }
        // Assigned only after every entry has been decoded, so the final field is written exactly
        // once.
        stringTable = decoded;
    }

    /**
     * Transforms each character with a key chosen by its position, cycling through five keys, and
     * returns the interned result.
     */
    private static String decode(String value) {
        char[] chars = value.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            // The key pattern repeats every five characters, so position 7 uses the same key as
            // position 2 (81) and position 5 the same as position 0 (31).
            switch (index % 5) {
                case 0:
                    key = 31;
                    break;
                case 1:
                    key = 102;
                    break;
                case 2:
                    key = 81;
                    break;
                case 3:
                    key = 31;
                    break;
                default:
                    key = 75;
                    break;
            }
            // XOR with the same key is its own inverse, so running this pass twice over a string
            // gives back the input.
            chars[index] = (char) (chars[index] ^ key);
        }
        // Interning returns the canonical instance, so equal table entries share one String
        // object.
        return new String(chars).intern();
    }

    /**
     * Taken from config rather than from a constructor argument; saveDevice reads its device name
     * and id.
     */
    private final DeviceIdentity identity;

    private final ConfigLoader store;
    /**
     * Owns the current config event, the scope snapshot and the synced enrolled ids; most reads in
     * this class go through it.
     */
    private final ConfigSyncManager experimentRunner;
    final EventQueue2 eventSink;
    private final ExperimentMapSource experimentMapSource;
    private final SessionTracker sessionTracker;
    private final PropertyBag settingsStore;
    private final FlagStore flagStore;
    private final GroupStore groupStore;
    private final EnrollmentStore enrollmentStore;

    private final AttributeStore attributeStore;

    private final String customerId;
    private String userId;
    final FeatureService featureService;
    private final Context context;

    final boolean debugMode;

    //Run Handlers
    private Apptimize.OnExperimentRunListener experimentRunListener;
    private Apptimize.OnTestRunListener testRunListener;
    private Apptimize.OnTestEnrollmentChangedListener enrollmentListener;

    /**
     * Volatile because several methods (track, trackValue, upload, enrollById and others) test it
     * before taking the lock; shutdown sets it and nothing in this class sets it back.
     */
    volatile boolean disposed = false;

    /**
     * Copy-on-write lists let notifyFinished and notifyTrack iterate without holding the lock
     * while other threads add listeners.
     */
    List<TestListener> testListeners = new CopyOnWriteArrayList<>();
    private List<Apptimize.OnExperimentsProcessedListener> experimentsProcessedListeners = new CopyOnWriteArrayList<>();
    private List<EventListener> experimentListeners = new CopyOnWriteArrayList<>();

    /**
     * Ids whose enrollment side effects have already run since the last reloadState; the boolean
     * from add() is what limits those side effects to one run per id.
     */
    private final Set<Long> enrolledIds = new HashSet<>();
    /**
     * Loaded from the stored ConfigEvent in the constructor, passed to every sync call and written
     * back by saveSelection.
     */
    private final Set<Long> selectedIds;
    private boolean autoRefresh;
    private Monitor monitor;
    /**
     * Running total of the deltas given to adjustPendingCount; reaching zero triggers a retry of
     * the runner.
     */
    private int pendingCount = 0;

    /**
     * Both reflective methods are set by loadReflection and invoked with a null receiver in
     * notifyExternal, which runs only when both are non-null.
     */
    private Method trackEventMethod = null;
    private Method setTestsMethod = null;
    private DeviceInfoProvider deviceInfoProvider;
    private final TaskQueue taskQueue;
    /**
     * Gates notifyExternal: when false, the reflective calls are never made.
     */
    private final boolean persistEnabled;
    private ConfigSource config;
    /**
     * Memo for getTestInfos; null means stale, and it is cleared by notifyExperimentsProcessed,
     * notifyUnenrolled, notifyEnrolled and enrollByName.
     */
    private Map<String, ApptimizeTestInfo> testInfoCache = null;

    public ExperimentManager(ConfigLoader store,
                             EventQueue2 eventSink,
                             ExperimentMapSource experimentMapSource,
                             SessionTracker sessionTracker,
                             PropertyBag settings,
                             FlagStore flagStore,
                             GroupStore groupStore,
                             EnrollmentStore enrollmentStore,
                             Apptimize.OnExperimentRunListener experimentRunListener,
                             Apptimize.OnTestRunListener testRunListener,
                             Apptimize.OnTestEnrollmentChangedListener enrollmentListener,
                             List<Apptimize.OnExperimentsProcessedListener> experimentsProcessedListeners,
                             AttributeStore attributeStore,
                             final String httpClientInfo,
                             final String customerId,
                             final String userId,
                             final Map<String, Object> customAttributes,
                             final Map<String, Object> userAttributes,
                             EventSender notifier,
                             EventSender initialResultsNotifier,
                             final RemoteDataStore remoteDataStore,
                             FeatureService featureService, Context context,
                             ConfigSource config,
                             DeviceInfoProvider dm,
                             boolean debugMode,
                             boolean persistEnabled,
                             boolean autoRefresh
    ) {

        identity = config.getIdentity();

        this.store = store;
        this.eventSink = eventSink;
        this.experimentMapSource = experimentMapSource;
        this.sessionTracker = sessionTracker;
        this.settingsStore = settings;
        this.flagStore = flagStore;
        this.groupStore = groupStore;
        this.enrollmentStore = enrollmentStore;

        this.attributeStore = attributeStore;

        this.customerId = customerId;
        this.userId = userId;
        // The event sink's session id follows the user id here and again in setUserId.
        eventSink.setSessionId(userId);

        this.featureService = featureService;

        this.context = context;
        this.config = config;
        this.experimentRunListener = experimentRunListener;
        // A null list is tolerated; the listeners are copied into this object's own list, so later
        // add and remove calls do not touch the caller's list.
        if (experimentsProcessedListeners != null) {
            this.experimentsProcessedListeners.addAll(experimentsProcessedListeners);
        }

        this.testRunListener = testRunListener;
        this.enrollmentListener = enrollmentListener;

        this.debugMode = debugMode;
        this.deviceInfoProvider = dm;
        this.persistEnabled = persistEnabled;
        this.autoRefresh = autoRefresh;
        taskQueue = new TaskQueue(ExecutorHolder.singleExecutor);

        // Runs before any enrollment can reach notifyExternal, which depends on the fields it
        // sets.
        loadReflection();
        try {
            // Registers a method on this object under a table key and wraps it in a proxy bound to
            // the config's dispatcher; adjustPendingCount forwards through this proxy when that
            // dispatcher is disabled.
            monitor = new ReflectiveProxyBuilder(this)
                    .register(stringTable[38], ExperimentManager.class.getDeclaredMethod("", Integer.class))
                    .createProxy(config.getDispatcher());
        } catch (NoSuchMethodException e) {
            Logger.error(TAG, stringTable[39], e);
        }

        groupStore.addListener(new GroupChangeListener(this));

        // The runner gets these providers in a fixed order: device values, the group store's
        // preprocessor, then the remote data store.
        final List<BitmapLoader> variableTypeProviders = new ArrayList<>();
        variableTypeProviders.add(new DeviceVariableProvider(this.deviceInfoProvider));
        variableTypeProviders.add(groupStore.getPreprocessor());
        variableTypeProviders.add(remoteDataStore);
        // The runner receives this manager before construction has finished, so it is created only
        // after the reflection, monitor and group listener setup above.
        this.experimentRunner = new ConfigSyncManager(store, notifier, initialResultsNotifier, variableTypeProviders,
                this, this.deviceInfoProvider, this.flagStore, customerId, userId, httpClientInfo, config, groupStore.getClock());

        featureService.setOwner(this);
        experimentRunner.addListener(new StateChangeListener(this));

        // With no stored event the selection starts as an empty set, so addSelected,
        // removeSelected and clearSelected never see null.
        ConfigEvent loadedState = store.getExperiments();
        if (loadedState != null) {
            selectedIds = loadedState.getSelectedIds();
            Logger.debug(TAG, stringTable[37] + selectedIds.toString());
        } else {
            selectedIds = new HashSet<>();
        }

        // Must stay last: buildSnapshot reads flagStore, groupStore, experimentMapSource and
        // deviceInfoProvider, and the sync needs selectedIds and experimentRunner, all of which
        // are assigned above.
        refresh(customAttributes, userAttributes);
    }

    /**
     * Sends an unenrollment with reason CUSTOMER_USER_ID_CHANGED for each enrolled variant in the
     * given scope. setUserId calls it before swapping the id, so each test info built in
     * notifyUnenrolled still carries the old user id.
     */
    private void unenrollAllTests(Scope state) {
        if (state == null) return;
        for (Variant test : state.getVariants(state.getEnrolledIds())) {
            notifyUnenrolled(test, Apptimize.UnenrollmentReason.CUSTOMER_USER_ID_CHANGED);
        }
    }

    /**
     * setUserId passes null as the original scope, so StateMergeHandler is handed only the new
     * snapshot.
     */
    void mergeState(final Scope originalState, final Scope newState) {
        Scope.merge(originalState, newState, new StateMergeHandler(this));
    }

    /**
     * Called at the end of construction and, with empty maps, after every selection change;
     * InitialRefreshTask is the completion callback.
     */
    synchronized void refresh(Map<String, Object> customAttributes, Map<String, Object> userAttributes) {
        this.refreshWithCallback(customAttributes, userAttributes, new InitialRefreshTask(this));
    }

    private synchronized void refreshWithCallback(Map<String, Object> customAttributes,
                                                  Map<String, Object> userAttributes,
                                                  final BaseTask callback) {
        // Both merges run as separate statements before the OR, so a change to custom attributes
        // (ConfigScope.d) never skips storing user attributes (ConfigScope.a).
        boolean customChanged = this.settingsStore.merge(ConfigScope.d, customAttributes);
        boolean userChanged = this.settingsStore.merge(ConfigScope.a, userAttributes);
        boolean forceUpdatesCheck = customChanged || userChanged;

        final boolean forceUpdates = forceUpdatesCheck;
        // The same results object goes to the sync and to the task, so handleRefreshResult later
        // compares the stamp of exactly what was synced.
        final Callback updatesCallback = this.sessionTracker.getResults();
        // The snapshot is built after the merges above, so the sync evaluates against the newly
        // merged attributes.
        this.experimentRunner.syncState(updatesCallback, this.selectedIds, autoRefresh, this.buildSnapshot(),
                new RefreshAttributesTask(this, forceUpdates, updatesCallback, callback));
    }

    /**
     * Post-sync step: prunes enrollmentStore to the new scope, re-sends the enrolled list when
     * attributes changed, then uploads at once if the synced results are newer than the last sent
     * stamp (for example 12 against 10) or events are waiting; with equal stamps and no pending
     * events nothing is uploaded.
     */
    synchronized void handleRefreshResult(boolean forceUpdates, Callback refreshSourceCallback) {
        Logger.info(TAG, stringTable[68]);

        Scope newState = getCurrentState();
        if (newState != null) {
            enrollmentStore.retainEnrolled(newState);
        }
        if(forceUpdates) {
            // One record per synced enrolled id, built through getTestRecord, which uses -1
            // placeholders for ids missing from the config.
            List<Filter> tests = new LinkedList<>();
            for (Long enrolledId : getEnrolledIds()) {
                tests.add(getTestRecord(enrolledId));
            }
            eventSink.sendUpdates(getEnrolledIds(), tests);
        }

        if ((refreshSourceCallback.getStamp() > sessionTracker.getSentStamp()) || eventSink.hasPendingEvents()) {
            // Result is newer than the tracked session, or events are pending
            featureService.uploadNow();
        }
    }

    /**
     * Passes a null callback, unlike enroll, which forwards the caller's callback to sendEvents.
     */
    synchronized void forceEnroll(ExperimentConfig test, String userId, String userAttributesId, boolean experimentEvent) {
        if (disposed) return;
        experimentRunner.dispatchChange(test, userId, userAttributesId, experimentEvent, sessionTracker.getResults(), selectedIds, autoRefresh, this.buildSnapshot(), null);
    }

    void enrollAsync(final ExperimentConfig test, final String userId, final String userAttributesId, final boolean experimentEvent) {
        // Work is queued on taskQueue instead of running on the caller's thread; this method
        // itself performs no disposed check.
        taskQueue.enqueue(new ReloadTask(this, test, userId, userAttributesId, experimentEvent));
    }

    public synchronized void enroll(ExperimentConfig test, String userId, String userAttributesId, BaseTask callback) {
        if (disposed) return;
        experimentRunner.sendEvents(test, userId, userAttributesId, sessionTracker.getResults(), selectedIds, autoRefresh, this.buildSnapshot(), callback);
    }

    public synchronized void applyTest(ExperimentConfig test) {
        if (disposed) return;
        experimentRunner.commit(test);
    }

    public synchronized void sync() {
        if (disposed) return;
        experimentRunner.revert();
    }

    /**
     * Applies a finished sync: resets the per-id dedupe set, sends enrollment records, prunes
     * stored enrollments, installs the new rules, folds attributeStore values into ConfigScope.g,
     * then schedules upload and listener notification.
     */
    synchronized void reloadState(boolean forceUpdates, Callback refreshedSourceCallback) {
        // Clearing lets the next enrollByName or enrollById for each id repeat its tracking for
        // the new state.
        this.enrolledIds.clear();
        List<Filter> tests = new LinkedList<>();
        for (Long enrolledId : getEnrolledIds()) {
            tests.add(getTestRecord(enrolledId));
        }
        if(forceUpdates) {
            // A forced update sends -1 as the required version; otherwise the current spec's
            // priority is sent.
            eventSink.sendRecords(-1, getEnrolledIds(), tests);
        } else {
            // On this path getState() must return a non-null event, since its spec is read without
            // a null check.
            int requiredConfigVersion = this.getState().getSpec().getPriority();
            eventSink.sendRecords(requiredConfigVersion, getEnrolledIds(), tests);
        }

        enrollmentStore.retainEnrolled(getCurrentState());

        sessionTracker.setRules(refreshedSourceCallback.getRulesById(), refreshedSourceCallback.getPendingRules());

        Map<String, Object> customAttributes;
        // A failing attribute store is logged and replaced by an empty map, so the rest of the
        // reload still runs.
        try {
            customAttributes = this.attributeStore.getAll();
        } catch (RuntimeException e) {
            Logger.error(TAG, stringTable[63], e);
            customAttributes = new HashMap<>();
        }
        // Updates are sent only when the merge into ConfigScope.g reports a change.
        if (this.settingsStore.merge(ConfigScope.g, customAttributes)) {
            this.eventSink.sendUpdates(getEnrolledIds(), tests);
        }
        this.featureService.scheduleUpload();

        scheduleRefresh();
        this.notifyExperimentsProcessed();
    }

    final synchronized void scheduleRefresh() {
        // Returns without waiting; NotifyListenersTask runs later on the worker executor.
        ExecutorHolder.workerExecutor.submit(new NotifyListenersTask(this));
    }

    /**
     * The cache reset and listener copy happen under the lock, and the copy is handed to a
     * main-thread task, so callbacks do not run while this method holds the lock.
     */
    final void notifyExperimentsProcessed() {
        final List<Apptimize.OnExperimentsProcessedListener> listeners;
        synchronized (this) {
            Logger.info(TAG, stringTable[60]);
            testInfoCache = null;
            listeners = new LinkedList<>(experimentsProcessedListeners);
        }
        ApptimizeUtils.runOnMainThread(new ExperimentsProcessedTask(this, listeners));
    }

    /**
     * The test info is built on the calling thread before posting, so it reflects state at call
     * time rather than when the main thread runs the task.
     */
    void notifyUnenrolled(final Variant test, final Apptimize.UnenrollmentReason reason) {
        final Apptimize.OnTestEnrollmentChangedListener listener;
        synchronized (this) {
            Logger.info(TAG, stringTable[69]);
            this.testInfoCache = null;
            listener = this.enrollmentListener;
        }
        if (listener != null) {
            final ApptimizeTestInfo testInfo = toTestInfo(test);
            ApptimizeUtils.runOnMainThread(new UnenrollmentTask(this, listener, testInfo, reason));
        }
    }

    /**
     * Mirrors notifyUnenrolled but posts a TestEnrollmentTask; with no listener set, nothing is
     * built or posted.
     */
    void notifyEnrolled(final Variant test) {
        final Apptimize.OnTestEnrollmentChangedListener listener;
        synchronized (this) {
            Logger.info(TAG, stringTable[35]);
            this.testInfoCache = null;
            listener = this.enrollmentListener;
        }
        if (listener != null) {
            final ApptimizeTestInfo testInfo = toTestInfo(test);
            ApptimizeUtils.runOnMainThread(new TestEnrollmentTask(this, listener, testInfo));
        }
    }

    /**
     * The config version is 0 when no current event exists, otherwise the spec's priority (a spec
     * with priority 7 gives 7).
     */
    final synchronized EvalScope buildSnapshot() {
        int configVersion = 0;
        if (this.getState() != null) {
            ExperimentSpec currentConfig = this.getState().getSpec();
            configVersion = currentConfig.getPriority();
        }
        return new EvalScope(this.attributeStore, getUserAttributes(), getDeviceAttributes(), getFlags(), getExperimentMaps(), getGroups(), deviceInfoProvider.getSettings(), configVersion);
    }

    /**
     * Adding an id already present leaves the set unchanged but still refreshes and saves; refresh
     * runs before saveSelection.
     */
    public synchronized void addSelected(Long id) {
        if (disposed) return;
        selectedIds.add(id);
        refresh(Collections.<String, Object>emptyMap(), Collections.<String, Object>emptyMap());
        this.saveSelection();
    }

    /**
     * Removing an absent id still triggers a refresh and a save.
     */
    public synchronized void removeSelected(Long id) {
        if (disposed) return;
        selectedIds.remove(id);
        refresh(Collections.<String, Object>emptyMap(), Collections.<String, Object>emptyMap());
        this.saveSelection();
    }

    public synchronized void clearSelected() {
        if (disposed) return;
        selectedIds.clear();
        refresh(Collections.<String, Object>emptyMap(), Collections.<String, Object>emptyMap());
        this.saveSelection();
    }

    public synchronized void addTestListener(TestListener listener) {
        this.testListeners.add(listener);
    }

    public synchronized void addExperimentListener(EventListener listener) {
        this.experimentListeners.add(listener);
    }

    /**
     * With no stored event the selection is only logged and stays in memory; otherwise the stored
     * event is replaced by the one withSelectedIds returns.
     */
    public synchronized void saveSelection() {
        if (disposed) return;
        ConfigEvent oldState = store.getExperiments();
        if (oldState == null) {
            Logger.debug(TAG, stringTable[77]);
            return;
        }
        ConfigEvent newState = oldState.withSelectedIds(selectedIds);
        store.setExperiments(newState);
    }

    /**
     * Same pattern as saveSelection, writing the identity's device name and id instead of the
     * selection.
     */
    public synchronized void saveDevice() {
        if (disposed) return;
        ConfigEvent oldState = store.getExperiments();
        if (oldState == null) {
            Logger.debug(TAG, stringTable[36]);
            return;
        }
        ConfigEvent newState = oldState.withDevice(this.identity.getDeviceName(), identity.getDeviceId());
        store.setExperiments(newState);
    }

    /**
     * Null when no experiments event has been stored yet.
     */
    public synchronized Long getStateId() {
        ConfigEvent loadedState = store.getExperiments();
        if(loadedState != null) {
            return loadedState.getStateId();
        }
        return null;
    }

    /**
     * When the dispatcher is disabled the delta is forwarded through the monitor proxy and the
     * count is left untouched. Otherwise deltas accumulate and the runner retries only when the
     * total is exactly zero: +2, -1, -1 gives 2, 1, 0, so the third call retries.
     */
    void adjustPendingCount(Integer deltaCount) {
        Logger.verbose(TAG, stringTable[5] + deltaCount);
        if (!this.config.getDispatcher().isEnabled()) {
            this.monitor.invoke(stringTable[6], deltaCount);
            return;
        }
        pendingCount += deltaCount;
        Logger.verbose(TAG, stringTable[4] + pendingCount);
        if (pendingCount == 0) {
            synchronized (this) {
                this.experimentRunner.retry();
            }
        }
    }

    public void addFlushListener(Flusher flusher) {
        flusher.addPendingCountListener(new PendingCountListener(this));
    }

    public void deactivatePath(List<Segment> eventSet) {
        if (disposed) return;
        this.eventSink.onBatchSent(eventSet);
    }

    public void activatePath(List<Segment> eventSet) {
        if (disposed) return;
        this.eventSink.sendBatch(eventSet);
    }

    /**
     * Looks up a key in the current scope: a data value wins, otherwise the placeholder entry
     * (possibly null) is returned, logged differently for OverrideTestEntry. The metadata id is
     * read first, so the finally block can report it to experiment listeners. The finally block
     * runs after the synchronized block has exited, so listeners are called without the lock. A
     * null scope or a disposed manager returns null with no notification.
     */
    public TestValue getTest(String testKey) {
        if (disposed) return null;

        TestValue result = null;
        Long enrolled = null;
        try {
            synchronized (this) {
                //Immediately copy state reference so we can release lock.
                Scope oneState = getCurrentState();
                if (oneState != null) {
                    enrolled = oneState.getMetadata().get(testKey);
                    TestValue mdm = oneState.getData().get(testKey);
                    if (mdm != null) {
                        result = mdm;
                        return result;
                    } else {
                        TestValue defaultValue = oneState.getPlaceholders().get(testKey);
                        if (defaultValue != null) {
                            if (defaultValue instanceof OverrideTestEntry) {
                                Logger.info(TAG, stringTable[42] + Constants.displayKey(testKey) + stringTable[41]);
                            } else {
                                Logger.info(TAG, stringTable[43] + Constants.displayKey(testKey) + stringTable[40]);
                            }
                        }
                        result = defaultValue;
                        return result;
                    }
                }
            }
        } finally {
            if (enrolled != null) {
                notifyFinished(enrolled);
            }
        }

        //Final fallthrough will return null
        return result;
    }

    /**
     * Runs each experiment listener's onTimestamp on the calling thread.
     */
    private void notifyFinished(long enrolled) {
        for (EventListener listener : experimentListeners) {
            listener.onTimestamp(enrolled);
        }
    }

    private void notifyTrack(String key, EventKind eventName, Map<String, Object> args) {
        for (EventListener listener : experimentListeners) {
            listener.onEvent(key, eventName, args);
        }
    }

    /**
     * Under the lock it reads the listeners and finds the variant in the current spec; for a first
     * enrollment notifyExternal also runs while the lock is held. Without the lock it logs, then
     * posts run and test-run callbacks to the main thread. A null scope, a spec that is not an
     * ExperimentConfig or an unknown variant ends with no callbacks.
     */
    private void notifyRun(Long variantId, boolean firstEnrollment) {
        Variant result = null;
        final Apptimize.OnExperimentRunListener finalExperimentRunListener;
        final Apptimize.OnTestRunListener finalTestRunListener;

        //Immediately copy state reference so we can release lock.
        synchronized(this) {
            Scope oneState = getCurrentState();
            if (oneState == null) return;

            finalExperimentRunListener = experimentRunListener;
            finalTestRunListener = testRunListener;

            ExperimentSpec spec = oneState.getEvent().getSpec();
            if(!(spec instanceof ExperimentConfig)){
                result = null;
            } else {
                ExperimentConfig experiments = (ExperimentConfig) spec;
                result = experiments.findVariant(variantId);
                if (firstEnrollment) {
                    notifyExternal(result);
                }
            }
        }

        if (result == null) return;
        DebugLog.log(stringTable[66] + firstEnrollment + stringTable[64] +
                (finalExperimentRunListener != null ? stringTable[67] : stringTable[65] )+ " " + result.getVariantId() + "" + result.getExperimentName() + "" + result.getVariantName());

        if (finalExperimentRunListener != null) {
            final Variant finalResult = result;
            ApptimizeUtils.runOnMainThread(new ExperimentRunNotifyTask(this, finalExperimentRunListener, finalResult, firstEnrollment));
        }

        if (finalTestRunListener != null) {
            // The test info is built on the calling thread before posting, as in notifyUnenrolled.
            final ApptimizeTestInfo testInfo = toTestInfo(result);
            ApptimizeUtils.runOnMainThread(new TestRunNotifier(this, finalTestRunListener, testInfo, firstEnrollment));
        }

    }

    /**
     * Guards in order: disposed, then a current scope, a metadata id for the name, a known
     * variant, and a data entry for the name. Each call that passes them notifies run listeners,
     * but only the first per id since the last reloadState tracks the item, writes the enrollment
     * settings and schedules an upload. A second call for the same name notifies and then returns
     * at the dedupe check.
     */
    public synchronized void enrollByName(String variableName) {
        if (disposed) return;
        Logger.info(TAG, stringTable[76]);

        testInfoCache = null;

        Scope oneState = getCurrentState();
        if (oneState == null) return;
        final Long enrolledExperimentId = oneState.getMetadata().get(variableName);
        if (enrolledExperimentId == null) return;
        Variant result = findTest(enrolledExperimentId);
        if (result == null) return;

        if (!oneState.getData().containsKey(variableName)) return;

        // recordEnrollment's result is passed to notifyRun, which decides whether notifyExternal
        // is called.
        final boolean firstEnrollment = enrollmentStore.recordEnrollment(enrolledExperimentId, result.getPhase());
        notifyRun(enrolledExperimentId, firstEnrollment);

        boolean newEnroll = enrolledIds.add(enrolledExperimentId);
        if (!newEnroll) {
            return;
        }
        // Checking for an active debug log first avoids building the message when nothing would
        // log it.
        if (DebugLog.active != null) {
            DebugLog.log(stringTable[75] + enrolledExperimentId + "" + result.getExperimentName() + "" + result.getVariantName());
        }
        sessionTracker.addVariant(enrolledExperimentId);
        eventSink.trackItem(getTestRecord(enrolledExperimentId));
        sendEnrollmentEvent(enrolledExperimentId);
        featureService.scheduleUpload();
    }

    /**
     * Prefers the runner's current event and falls back to the event held in the snapshot; returns
     * null when neither exists or the spec is not an ExperimentConfig.
     */
    private Variant findTest(long enrolledExperimentId) {
        ConfigEvent currentState = experimentRunner.getCurrentEvent();
        if (currentState == null) {
            Scope snapshot = this.getCurrentState();
            if (snapshot == null) return null;
            currentState = snapshot.getEvent();
            if (currentState == null) {
                return null;
            }
        }
        ExperimentSpec spec = currentState.getSpec();
        if (!(spec instanceof ExperimentConfig)) {
            return null;
        }
        ExperimentConfig experiments = (ExperimentConfig) spec;
        return experiments.findVariant(enrolledExperimentId);
    }

    private Filter getTestRecord(long enrolledExperimentId) {
        Variant enrolledTest = this.findTest(enrolledExperimentId);
        if (enrolledTest == null) {
            // Ids missing from the config still produce a record, with both remaining fields set
            // to -1.
            return new Filter(enrolledExperimentId, -1L, -1L);
        }
        return new Filter(enrolledTest.getVariantId(), enrolledTest.getCycle(), enrolledTest.getPhase());
    }

    /**
     * Variants with phase -1 are skipped. Otherwise two ConfigScope.e keys are built, one from the
     * variant id and cycle and one from the experiment id and cycle; when both already exist
     * nothing is written. If not, the phase is stored under both. setSetting routes through
     * updateSettings, which does not refresh for ConfigScope.e, so this write never starts a sync.
     * toTestInfo later reads back the variant-id key.
     */
    private void sendEnrollmentEvent(long variantId) {
        Variant test = this.findTest(variantId);
        if (test == null) return;

        if (test.getPhase() != -1) {
            String key1 = "" + variantId + "" + test.getCycle();
            String key2 = "" + test.getExperimentId() + "" + test.getCycle();
            if (settingsStore.get(ConfigScope.e, key1) != null && settingsStore.get(ConfigScope.e, key2) != null) {
                Logger.debug(TAG, stringTable[17]);
                return;
            }

            Logger.debug(TAG, stringTable[14] + key1 + stringTable[15] + key2 + stringTable[16] + test.getPhase());
            setSetting(ConfigScope.e, key1, Integer.valueOf(test.getPhase()));
            setSetting(ConfigScope.e, key2, Integer.valueOf(test.getPhase()));
        }
    }

    /**
     * The first locked block deduplicates through enrolledIds. A repeated id only re-notifies run
     * listeners (firstEnrollment false), and only if it is still synced; it returns before the
     * try, so notifyFinished is skipped. A new id is always added to the session and queued for
     * upload, but tracked and enrolled only when it is in the synced set. The finally block
     * reports to experiment listeners after the lock is released, even if an exception occurred.
     */
    public void enrollById(long experimentId) {
        if (disposed) {
            Debug.log(stringTable[22] + experimentId);
            return;
        }
        Debug.log(stringTable[20] + experimentId);

        synchronized (this) {
            boolean newEnroll = enrolledIds.add(experimentId);
            if (!newEnroll) {
                Debug.log(stringTable[23], experimentId);
                if (getEnrolledIds().contains(experimentId)) {
                    Debug.log(stringTable[21], experimentId);
                    notifyRun(experimentId, false);
                }
                return;
            }
        }
        try {
            synchronized (this) {
                sessionTracker.addVariant(experimentId);
                if (getEnrolledIds().contains(experimentId)) {
                    Debug.log(stringTable[24], experimentId);
                    eventSink.trackItem(getTestRecord(experimentId));
                    Variant test = this.findTest(experimentId);
                    boolean firstEnrollment = false;
                    if (test != null) {
                        // firstEnrollment stays false when the variant is not in the config, so
                        // notifyRun skips notifyExternal.
                        firstEnrollment = this.enrollmentStore.recordEnrollment(experimentId, test.getPhase());
                    }
                    notifyRun(experimentId, firstEnrollment);
                    sendEnrollmentEvent(experimentId);
                }
                this.featureService.scheduleUpload();
            }
        } finally {
            notifyFinished(experimentId);
        }
    }

    /**
     * Adds the value to the metric, then sends it as an EventKind.b event carrying the value under
     * a table key; listeners are notified inside the lock.
     */
    public void trackValue(String key, double value) {
        if (disposed) return;
        synchronized (this) {
            sessionTracker.incrementMetric(key, value);
            final Map<String, Object> additionalData = new HashMap<>();
            additionalData.put(stringTable[61], value);
            this.eventSink.trackEvent(key, EventKind.b, additionalData);
            notifyTrack(key, EventKind.b, additionalData);
            this.featureService.scheduleUpload();
        }
    }

    /**
     * Counts one occurrence and sends an EventKind.b event with an empty data map.
     */
    public void trackEvent(String eventName) {
        if (disposed) return;
        synchronized (this) {
            sessionTracker.incrementMetric(eventName, 1.0);
            final HashMap<String, Object> additionalData = new HashMap<>();
            this.eventSink.trackEvent(eventName, EventKind.b, additionalData);
            notifyTrack(eventName, EventKind.b, additionalData);
            this.featureService.scheduleUpload();
        }
    }

    /**
     * The debug log runs before the null check, so a null name is logged with a substitute text
     * and then throws. Listeners are notified before the lock. EventKind.a and EventKind.k events
     * are recorded without a metric; other kinds increment a metric named by the kind's v3 prefix
     * plus buildEventName's result.
     */
    public void track(final String eventName, EventKind eventType, Map<String, Object> lastParsedProperties) {
        if (disposed) return;

        if (DebugLog.active != null) {
            DebugLog.log(stringTable[3] + eventType + stringTable[1] + (eventName==null ? stringTable[2] : eventName) + "");
        }

        if(eventName == null) {
            throw new NullPointerException(stringTable[0]);
        }

        notifyTrack(eventName, eventType, lastParsedProperties);

        synchronized (this) {
            if (eventType != EventKind.a && eventType != EventKind.k) {
                sessionTracker.incrementMetric(eventType.getV3Prefix() + buildEventName(eventName, eventType, lastParsedProperties), 1.0);
            }

            this.eventSink.trackEvent(eventName, eventType, lastParsedProperties);
            this.featureService.scheduleUpload();
        }
    }

    /**
     * Only EventKind.g and EventKind.c are rewritten; other kinds return the name unchanged. For
     * those two, properties must be non-null, and the result is built from up to three property
     * values, with a separator entry added once the result is non-empty. The two middle branches
     * are exclusive, chosen by comparing a property value with fixed entries, and equals() on the
     * table side tolerates a missing value. The event name itself is not part of the result, which
     * can end up empty.
     */
    private static String buildEventName(String eventName, EventKind eventType, Map<String, Object> properties) {
        if (eventType == EventKind.g || eventType == EventKind.c) {
            String result = "";
            if (properties.containsKey(stringTable[58])) {
                result = result + properties.get(stringTable[46]);
            }
            if (stringTable[52].equals(properties.get(stringTable[44]))) {
                if (properties.containsKey(stringTable[56])) {
                    if (result.length() > 0) {
                        result = result + stringTable[49];
                    }
                    result = result + properties.get(stringTable[45]);
                }
            } else if (stringTable[54].equals(properties.get(stringTable[53]))) {
                if (properties.containsKey(stringTable[59])) {
                    if (result.length() > 0) {
                        result = result + stringTable[51];
                    }
                    result = result + properties.get(stringTable[48]);
                }
            }
            if (properties.containsKey(stringTable[50])) {
                if (result.length() > 0) {
                    result = result + stringTable[57] + properties.get(stringTable[55]) + "";
                } else {
                    result = result + properties.get(stringTable[47]);
                }
            }
            return result;
        }
        return eventName;
    }


    /**
     * Sends through trackSimple with no metric change and no listener notification.
     */
    public void recordEvent(String eventName, Map<String, Object> lastParsedProperties) {
        if (disposed) return;
        synchronized (this) {
            this.eventSink.trackSimple(eventName, lastParsedProperties);
            this.featureService.scheduleUpload();
        }
    }

    /**
     * Same effect as trackEvent, except that listeners are notified before the lock is taken
     * rather than inside it.
     */
    public void trackEventOnly(String eventName) {
        if (disposed) return;
        final HashMap<String, Object> additionalData = new HashMap<>();
        notifyTrack(eventName, EventKind.b, additionalData);
        synchronized (this) {
            sessionTracker.incrementMetric(eventName, 1.0);
            this.eventSink.trackEvent(eventName, EventKind.b, additionalData);
            this.featureService.scheduleUpload();
        }
    }

    /**
     * Replaces the metric with the value rather than adding to it, then sends it as an EventKind.b
     * event.
     */
    public void setValue(String key, double value) {
        if (disposed) return;
        synchronized (this) {
            sessionTracker.setMetric(key, value);
            final Map<String, Object> additionalData = new HashMap<>();
            additionalData.put(stringTable[62], value);
            this.eventSink.trackEvent(key, EventKind.b, additionalData);
            notifyTrack(key, EventKind.b, additionalData);
            this.featureService.scheduleUpload();
        }
    }

    /**
     * Gathers everything under the lock and returns early when there is no current event or it has
     * no targets; the post runs outside the lock so the network call does not block other
     * synchronized methods. A null connection skips both markSent and writeEvents, so the session
     * is not marked sent.
     */
    public void upload() {
        if (disposed) return;
        HttpURLConnection connection = null;
        Callback session;
        Map<String, Boolean> flags;
        Map<String, Object> userAttributes;
        long sessionTime;
        List<JSONObject> events;
        ConfigEvent currentState;
        List<ConfigGroup> experiments;

        synchronized (this) {
            currentState = experimentRunner.getCurrentEvent();
            if (currentState == null) {
                Logger.debug(TAG, stringTable[18]);
                return;
            }
            session = this.sessionTracker.getResults();

            flags = settingsStore.getFlags();
            userAttributes = settingsStore.getView();
            sessionTime = this.sessionTracker.getSentStamp();
            events = this.eventSink.loadPendingEvents();

            experiments = currentState.getSpec().getTargets();
            if (experiments == null || experiments.size() == 0) {
                Logger.debug(TAG, stringTable[19]);
                return;
            }
        }

        connection = this.featureService.postResults(experiments, currentState, session, flags, userAttributes, sessionTime, events,
                this.getCurrentState());
        if(connection != null) {
            this.sessionTracker.markSent(session);
            this.eventSink.writeEvents(events, connection);
        }
    }

    /**
     * disposed is set first, so the checks in other methods stop new work while the sink, tracker
     * and feature service shut down.
     */
    public synchronized void shutdown() {
        disposed = true;
        this.eventSink.stop();
        this.sessionTracker.stop();
        this.featureService.close();
    }

    @SuppressWarnings("unused")
    public synchronized List<ConfigGroup> getExperiments() {
        // A fresh empty list is returned when disposed or when no snapshot exists.
        if (disposed) return new ArrayList<>();
        Scope currentState = experimentRunner.getSnapshot();
        if (currentState == null) {
            return new ArrayList<>();
        }
        return currentState.getFilters();
    }

    @SuppressWarnings("unused")
    public synchronized ConfigEvent getState() {
        return experimentRunner.getCurrentEvent();
    }

    /**
     * These values are merged into ConfigScope.d, the same scope that refreshWithCallback uses for
     * custom attributes.
     */
    public synchronized void setUserAttributes(Map<String, Object> newValues) {
        this.updateSettings(ConfigScope.d, newValues);
    }

    public synchronized Object getSetting(ConfigScope type, String key) {
        return settingsStore.get(type, key);
    }

    public synchronized void setSetting(ConfigScope type, String key, Object value) {
        // Wraps the single pair in a map so it goes through the same merge-and-refresh path as
        // bulk updates.
        this.updateSettings(type, new SingleEntryMap(this, key, value));
    }

    /**
     * No refresh follows when the merge reports no change or the scope is ConfigScope.e, which
     * keeps the enrollment-setting writes in sendEnrollmentEvent from starting a sync.
     */
    public synchronized void updateSettings(ConfigScope type, Map<String, Object> newValues) {
        if (disposed) return;
        boolean changed = settingsStore.merge(type, newValues);
        if (!changed || type == ConfigScope.e) {
            return;
        }

        this.refreshTests(stringTable[74]);
    }

    public synchronized void resetSetting(ConfigScope type) {
        this.resetSettings(Arrays.asList(type));
    }

    /**
     * A refresh is requested even if the removed scopes were already empty.
     */
    public synchronized void resetSettings(List<ConfigScope> types) {
        if (disposed) return;
        for (ConfigScope type : types) {
            settingsStore.removeKeys(type);
        }
        refreshTests(stringTable[13]);
    }

    /**
     * Refreshes only when a current event with an ExperimentConfig spec exists; the given name is
     * handed to AttributeRefreshTask.
     */
    private synchronized void refreshTests(String attributeName) {
        ConfigEvent currentState = experimentRunner.getCurrentEvent();

        if (currentState == null || !(currentState.getSpec() instanceof ExperimentConfig)) {
            return;
        }

        this.refreshWithCallback(Collections.<String, Object>emptyMap(), Collections.<String, Object>emptyMap(),
                new AttributeRefreshTask(this, attributeName));
    }

    /**
     * Looks up a class by a table name and two methods on it. If the class is missing, both fields
     * stay null. If only the second method is missing, the first stays set, and notifyExternal's
     * check on both fields keeps it from being used alone.
     */
    @SuppressWarnings("ConstantConditions")
    private synchronized void loadReflection() {
        try {
            Class bridgeClass = Class.forName(stringTable[25]);
            trackEventMethod = bridgeClass.getDeclaredMethod(stringTable[27], String.class, Map.class);
            setTestsMethod = bridgeClass.getDeclaredMethod(stringTable[29], String.class, String[].class);
            Logger.debug(TAG, stringTable[26]);
        } catch (ClassNotFoundException ignored) {
            Logger.debug(TAG, stringTable[28]);
        } catch (NoSuchMethodException e) {
            Logger.verbose(TAG, stringTable[30]);
        }
    }

    /**
     * The first reflective call reports an event with the experiment name, variant name and their
     * combination; the second receives name-plus-variant strings for every cached test the user
     * has participated in. Both are invoked with a null receiver, so the methods must be static.
     * Reflection failures are logged at verbose level and swallowed. getTestInfos may rebuild its
     * cache here.
     */
    public synchronized void notifyExternal(Variant test) {
        if (trackEventMethod == null || setTestsMethod == null || !persistEnabled) {
            return;
        }

        try {
            String eventName = stringTable[7];
            String testId = test.getExperimentName();
            String variantId = test.getVariantName();
            Map<String, Object> eventMetadata = new HashMap<>();
            eventMetadata.put(stringTable[10], test.getExperimentName());
            eventMetadata.put(stringTable[12], test.getVariantName());
            eventMetadata.put(stringTable[11], testId + "" + variantId);
            trackEventMethod.invoke(null, eventName, eventMetadata);

            Map<String, ApptimizeTestInfo> testInfos = getTestInfos();
            ArrayList<String> testAndVariant = new ArrayList<>();
            for (String testName : testInfos.keySet()) {
                ApptimizeTestInfo testInfo = testInfos.get(testName);
                if (testInfo.userHasParticipated()) {
                    testAndVariant.add(testInfo.getTestName() + "" + testInfo.getEnrolledVariantName());
                }
            }
            setTestsMethod.invoke(null, eventName, testAndVariant.toArray(new String[testAndVariant.size()]));
        } catch (IllegalAccessException e) {
            Logger.verbose(TAG, stringTable[8]);
        } catch (InvocationTargetException e) {
            Logger.verbose(TAG, stringTable[9]);
        }
    }

    /**
     * Dates come from the variant's start time and from enrollmentStore's first-enrollment map,
     * each null when absent. The participation count is the Integer stored in ConfigScope.e under
     * the variant-id-and-cycle key that sendEnrollmentEvent writes, defaulting to 0. User and
     * customer ids are read at call time.
     */
    private ApptimizeTestInfo toTestInfo(Variant result) {
        Long testId = result.getVariantId();
        Date firstTimeUserStartedTest = null;
        if(result.getStartTime() != null) {
            firstTimeUserStartedTest = new Date(result.getStartTime());
        }
        Map<Long, Long> enrollmentDates = enrollmentStore.getFirstEnrollmentTimes();
        Date firstEnrollmentDate = null;
        if(enrollmentDates.containsKey(testId)) {
            firstEnrollmentDate = new Date(enrollmentDates.get(testId));
        }
        boolean hasParticipated = enrollmentStore.isParticipant(testId);
        String enrollKey = "" + testId + "" + result.getCycle();
        Integer enrollCount = (Integer) settingsStore.get(ConfigScope.e, enrollKey);
        int numParticipation = enrollCount == null ? 0 : enrollCount;
        return new ApptimizeTestInfo(result.getExperimentName(), result.getExperimentId(), result.getExperimentType(), result.getVariantName(), testId, firstTimeUserStartedTest, firstEnrollmentDate,
                hasParticipated, result.getCycle(), result.getPhase(), numParticipation,
                this.getUserId(), this.getCustomerId());
    }

    /**
     * Keyed by experiment name over the synced enrolled ids; ids missing from the config are
     * logged and skipped. If two enrolled variants share an experiment name, the later put
     * replaces the earlier one. Empty results for a missing event or a spec that is not an
     * ExperimentConfig are returned without caching, so the next call tries again.
     */
    public synchronized Map<String, ApptimizeTestInfo> getTestInfos() {
        if (testInfoCache != null) {
            Logger.info(TAG, stringTable[32]);
            return testInfoCache;
        }

        Map<String, ApptimizeTestInfo> result = new HashMap<>();
        ConfigEvent oneState = experimentRunner.getCurrentEvent();
        if (oneState == null) {
            return Collections.unmodifiableMap(result);
        }
        ExperimentSpec spec = oneState.getSpec();
        if (!(spec instanceof ExperimentConfig)) {
            return Collections.unmodifiableMap(result);
        }
        ExperimentConfig experiments = (ExperimentConfig) spec;
        for (Long enrolledId : getEnrolledIds()) {
            Variant test = experiments.findVariant(enrolledId);
            if (test == null) {
                Logger.verbose(TAG, stringTable[33] + enrolledId + stringTable[31]);
                continue;
            }
            ApptimizeTestInfo data = toTestInfo(test);
            result.put(test.getExperimentName(), data);
        }
        Logger.info(TAG, stringTable[34]);
        testInfoCache = Collections.unmodifiableMap(result);
        return testInfoCache;
    }

    /**
     * Covers every variant in the config, enrolled or not, keyed by variant id with unmodifiable
     * inner maps; the result is rebuilt on every call.
     */
    public synchronized Map<Long, Map<String, Object>> getTestDetails() {
        Map<Long, Map<String, Object>> result = new HashMap<>();
        ConfigEvent oneState = experimentRunner.getCurrentEvent();
        if (oneState == null) {
            return Collections.unmodifiableMap(result);
        }
        ExperimentSpec spec = oneState.getSpec();
        if (!(spec instanceof ExperimentConfig)) {
            return Collections.unmodifiableMap(result);
        }
        ExperimentConfig experiments = (ExperimentConfig) spec;
        Iterable<Variant> tests = experiments.getVariants();
        for (Variant test : tests) {
            Map<String, Object> testDetails = new HashMap<>();
            testDetails.put(stringTable[73], test.getVariantId());
            testDetails.put(stringTable[71], test.getVariantName());
            testDetails.put(stringTable[70], test.getExperimentId());
            testDetails.put(stringTable[72], test.getExperimentName());
            result.put(test.getVariantId(), Collections.unmodifiableMap(testDetails));
        }

        return Collections.unmodifiableMap(result);
    }

    /**
     * Returns when the id is unchanged. Otherwise unenrollment notices go out while the old id is
     * still set, then the id is swapped in this object, the event sink and the runner. Five
     * attribute scopes are reset, which requests an attribute refresh, and finally the current
     * snapshot is merged with null as its original.
     */
    public synchronized void setUserId(String userId) {
        if (Bootstrapper.valuesEqual(this.userId, userId)) return;

        unenrollAllTests( experimentRunner.getSnapshot());

        this.userId = userId;
        eventSink.setSessionId(userId);
        experimentRunner.setUserId(userId);

        this.resetSettings(Arrays.asList(ConfigScope.d, ConfigScope.j, ConfigScope.f, ConfigScope.h, ConfigScope.i));

        this.mergeState(null, experimentRunner.getSnapshot());
    }

    public String getUserId() {
        return userId;
    }

    public String getCustomerId() {
        return customerId;
    }

    public String getSessionId() {
        return sessionTracker.getSessionId();
    }

    public String getConfigUrl() {
        return config.getConfigUrl();
    }

    @SuppressWarnings("unused")
    public synchronized void setExperimentRunListener(Apptimize.OnExperimentRunListener experimentRunListener) {
        this.experimentRunListener = experimentRunListener;
    }

    public synchronized void setTestRunListener(Apptimize.OnTestRunListener testRunListener) {
        this.testRunListener = testRunListener;
    }

    public synchronized void setEnrollmentListener(Apptimize.OnTestEnrollmentChangedListener enrollmentListener) {
        this.enrollmentListener = enrollmentListener;
    }

    public synchronized void addExperimentsProcessedListener(Apptimize.OnExperimentsProcessedListener listener) {
        this.experimentsProcessedListeners.add(listener);
    }

    public synchronized void removeExperimentsProcessedListener(Apptimize.OnExperimentsProcessedListener listener) {
        this.experimentsProcessedListeners.remove(listener);
    }

    /**
     * Always delegates to the runner; this set, not enrolledIds, decides whether an id counts as
     * enrolled.
     */
    final synchronized Set<Long> getEnrolledIds() {
        return experimentRunner.getSyncedIds();
    }

    public synchronized AttributeStore getAttributes() {
        return attributeStore;
    }

    public synchronized Scope getCurrentState() {
        return experimentRunner.getSnapshot();
    }

    public synchronized Map<String, Object> getUserAttributes() {
        return Collections.unmodifiableMap(settingsStore.getView());
    }

    public synchronized Map<String, Object> getDeviceAttributes() {
        return settingsStore.getDeviceAttributes();
    }

    public synchronized Map<String, Object> getAttributesFor(EntryFilter source) {
        return settingsStore.filter(source);
    }

    public synchronized Map<String, Object> getScopeValues(ConfigScope scope) {
        return settingsStore.getUnqualified(scope);
    }

    public synchronized Map<String, Boolean> getFlags() {
        return Collections.unmodifiableMap(flagStore.getFlags());
    }

    public synchronized Map<String, Set<String>> getGroups() {
        return Collections.unmodifiableMap(groupStore.getGroups());
    }

    public synchronized List<Map<String, Object>> getExperimentMaps() {
        return Collections.unmodifiableList(this.experimentMapSource.getMaps());
    }

    /**
     * Static, takes no lock, and works on any store; getScopeValues is the locked, instance-bound
     * form.
     */
    public static Map<String, Object> getSettingsFrom(PropertyBag settingsStore, ConfigScope scope) {
        return settingsStore.getUnqualified(scope);
    }
}
