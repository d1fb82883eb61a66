/*
 * Keeps the active experiment configuration by switching between a base loader and a temporary
 * loader, and rebuilds a Scope snapshot of enrolled ids, values and groups whenever a new
 * configuration is applied. sendEvents and dispatchChange decide whether an incoming ConfigEvent
 * replaces the current one; replacement runs a task chain, and applyResult feeds computeDiffFor,
 * which walks the config with filter and visitor pipelines and then stores the outcome. Snapshot
 * changes are queued to a worker executor for observers and are pushed through the Fetcher bridge
 * together with an Adler32 checksum. commit and revert switch the active loader, and
 * handleResponse picks between them.
 */
package com.apptimize;

import android.os.StrictMode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.Adler32;

import org.json.JSONException;

public class ConfigSyncManager implements BitmapSource {
    static final String logTag;
    /**
     * Filled by the static initializer; entries are used as log messages and as the names passed
     * to bridge.invoke.
     */
    private static final String[] strings;

    private final ConfigSource context;
    private final List<BitmapLoader> experiments;
    private final ExperimentManager experimentManager;
    private PollTimer pollTimer;
    /**
     * Replaced as a whole rather than changed in place; checksum, getSyncedIds and getSnapshot
     * read whichever instance is current.
     */
    private Scope snapshot;

    private final ConfigLoader baseState;
    private final ConfigLoader tempState;
    /**
     * Always points at either baseState or tempState; hasPendingChanges compares identities, so
     * assigning any other loader here would count as pending.
     */
    ConfigLoader loader;

    private EventSender provider;
    private String userId;
    /**
     * Counts retry calls while changes are pending; commit resets it to zero and revert leaves it
     * unchanged.
     */
    private int retryCount = 0;

    private final Dispatcher dispatcher;
    private final FlagStore flagStore;
    private Fetcher bridge;

    private final String appKey;
    private final String sessionKey;

    /**
     * Copy-on-write, so a reader iterating the list sees a fixed copy while addListener appends.
     */
    List<StateListener> listeners = new CopyOnWriteArrayList<>();

    public ConfigSyncManager(ConfigLoader configLoader, EventSender configSender, EventSender eventSender, List<BitmapLoader> experiments, ExperimentManager experimentManager, Dispatcher dispatcher, FlagStore flagStore, String appKey, String userId, String sessionKey, ConfigSource context, PollTimer pollTimer) {
        this.baseState = configLoader;
        this.loader = configLoader;
        this.provider = configSender;
        this.experiments = experiments;
        this.experimentManager = experimentManager;
        this.dispatcher = dispatcher;
        this.flagStore = flagStore;
        this.appKey = appKey;
        this.sessionKey = sessionKey;
        this.context = context;
        this.pollTimer = pollTimer;

        setUserId(userId);

        Logger.info(logTag, strings[5]);
        // The temporary loader is built from eventSender with the flag true, unlike baseState,
        // which comes from the caller.
        tempState = new ConfigLoader(eventSender, context, true);

        // If the temporary loader already holds an event, the manager starts in the pending state
        // and refreshes that loader at once.
        if (tempState.getExperiments() != null) {
            loader = tempState;
            tempState.refreshNow();
        }

        // Registers the handlers that are invoked reflectively by name.
        try {
            this.bridge = new HandlerFactory(this)
                    .register(strings[3], ConfigSyncManager.class.getDeclaredMethod("", Map.class, Map.class, Map.class, Map.class, Set.class, Set.class, List.class))
                    .register(strings[6], ConfigSyncManager.class.getDeclaredMethod(""))
                    .register(strings[7], ConfigSyncManager.class.getDeclaredMethod("", Map.class))
                    .build(context.getDispatcher());
        } catch (NoSuchMethodException e) {
            Logger.warn(logTag, strings[4], e);
        }

        setUserId(userId);
    }

    @Override
    public synchronized long checksum() {
        // Hashes enrolled ids first and field keys second, so the order of the two updates is part
        // of the value; with no snapshot both sets are empty and the result is still repeatable.
        Adler32 adler32 = new Adler32();
        Set<Long> enrolled = new HashSet<>();
        Set<String> keys = new HashSet<>();
        Scope scope = this.snapshot;
        if(scope != null) {
            enrolled = scope.getEnrolledIds();
            keys = scope.getFieldKeys();
        }
        HashUtil.update(adler32, HashUtil.toBytes(enrolled));
        HashUtil.update(adler32, HashUtil.toBytes(keys));
        return adler32.getValue();
    }

    /**
     * No lifecycle work is done; state is kept across pause, resume and destroy.
     */
    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onDestroy() {
    }

    /**
     * With nothing pending, the event goes through dispatchChange with overridden false; while a
     * commit is pending, it is only parked on baseState so it takes effect after revert, and the
     * callback runs at once.
     */
    public synchronized void sendEvents(ExperimentConfig tag, String host, String port, Callback result, Set<Long> experiments, boolean skipCache, EvalScope  evalScope, BaseTask callback) {
        if (!hasPendingChanges()) {
            dispatchChange(tag, host, port, false, result, experiments, skipCache, evalScope, callback);
        } else {
            // Built with the final flag false, whereas dispatchChange passes true for the event it
            // creates.
            ConfigEvent event = new ConfigEvent(sessionKey, host, port, context.getEnvironment().getSdkVersion(), context.getEnvironment().getAppVersion(), tag, experiments, DeviceIds.get(), false);
            baseState.setExperiments(event);
            if (callback != null) {
                callback.run();
            }
        }
    }

    /**
     * Rebuilds state from the active loader's event; callback must be non-null here because the
     * empty path calls it without a check.
     */
    public synchronized void syncState(Callback result, Set<Long> experiments, boolean skipCache, EvalScope evalScope, BaseTask callback) {
        ConfigEvent event = loader.getExperiments();

        if (event == null) {
            Logger.warn(logTag, strings[2]);
            callback.run();
            return;
        }

        ExperimentSpec spec = event.getSpec();
        // An ExperimentConfig spec goes through ProcessResultsTask; any other spec re-reads the
        // snapshot from the provider instead.
        if (spec instanceof ExperimentConfig) {
            runTaskSync(spec,
                    new ProcessResultsTask(this, spec, result, event, experiments, skipCache, evalScope, callback));
        } else {
            // Disk writes are allowed only around the provider read and parse, and the finally
            // block restores the caller's previous policy even if parsing throws.
            StrictMode.ThreadPolicy policy = StrictMode.allowThreadDiskWrites();

            try {
                Scope old = snapshot;
                snapshot = ScopeParser.parse(provider.read(), this.context);

                notifyObservers(old, this.snapshot, Event.UPDATED);
            } finally {
                StrictMode.setThreadPolicy(policy);
            }

            runTaskSync(spec, new CompletionLogTask(this, callback));
        }
    }

    /**
     * Recomputes only when the incoming spec's priority is at least the current one: current 3 and
     * incoming 2 is skipped, while incoming 3 or 4 proceeds. The cast assumes the spec is an
     * ExperimentConfig.
     */
    synchronized void applyResult(ExperimentSpec spec, Callback result, ConfigEvent event, Set<Long> experiments, boolean skipCache, EvalScope  evalScope) {
        ConfigEvent current = this.getCurrentEvent();
        if (current == null || spec.getPriority() >= current.getSpec().getPriority())
        {
               this.computeDiffFor((ExperimentConfig) spec, result, event, experiments, skipCache, evalScope);
        }
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    static BaseTask newProcessTask(ExperimentSpec spec, Preprocessors bridge, BaseTask callback) {
        return new ProcessAndCallbackTask(bridge, callback, spec);
    }

    static BaseTask newTask(ExperimentSpec spec, Preprocessors bridge, BaseTask callback) {
        return new PreprocessRunTask(bridge, callback, spec);
    }

    /**
     * Runs on the calling thread; a fresh Preprocessors is built from the experiments list on each
     * call.
     */
    private void runTask(ExperimentSpec spec, BaseTask callback) {
        newProcessTask(spec, Preprocessors.of(this.experiments), callback).run();
    }

    /**
     * Same as runTask but wraps the callback in PreprocessRunTask instead of
     * ProcessAndCallbackTask.
     */
    private void runTaskSync(ExperimentSpec spec, BaseTask callback) {
        newTask(spec, Preprocessors.of(this.experiments), callback).run();
    }

    /**
     * Escalates while a commit is pending: the first call refreshes the temporary loader and the
     * second reverts. After that revert, hasPendingChanges is false, so later calls return early
     * until a new commit resets the count.
     */
    void retry() {
        if (!context.getDispatcher().isEnabled()) {
            return;
        }

        if (!hasPendingChanges()) {
            return;
        }

        this.retryCount++;

        if (this.retryCount == 2) {
            revert();
        } else if (this.retryCount == 1) {
            this.loader.refreshNow();
        }
    }

    public void commit(ExperimentConfig tag) {
        // The loader switch and the count reset happen under the lock; enrollment and the bridge
        // call run after it is released.
        synchronized (this) {
            this.retryCount = 0;

            Logger.info(logTag, strings[12]);

            this.loader = this.tempState;
            this.loader.refreshNow();
            this.loader.refreshIfEnabled();
        }

        this.experimentManager.enrollAsync(tag, "", null, true);

        try {
            // If the tag cannot be turned into JSON, the error is logged and reported, but the
            // loader switch and the enrollment have already taken effect.
            this.bridge.invoke(strings[10], this.checksum(), new Object[]{JsonUtil.toMap(tag.toJson())});
        } catch (JSONException e) {
            Logger.error(logTag, strings[11], e);
            context.getErrorReporter().report(EventType.PARSE_FAILURE, e);
        }
    }

    public void revert() {
        ConfigEvent event;
        // The outgoing loader is refreshed before baseState becomes active, and the base event is
        // read under the same lock so it matches the switch.
        synchronized (this) {
            this.loader.refreshNow();
            this.loader = this.baseState;
            event = this.loader.getExperiments();
        }
        ExperimentSpec spec = event == null ? null : event.getSpec();
        // Re-enrolls the base configuration with its stored name and variant JSON only when it
        // holds an ExperimentConfig.
        if (spec instanceof ExperimentConfig) {
            this.experimentManager.enrollAsync((ExperimentConfig) spec, event.getName(), event.getVariantJson(), true);
        }

        // A single null argument tells the bridge that no temporary configuration is active.
        this.bridge.invoke(strings[9], this.checksum(), new Object[]{null});
    }

    public void handleResponse(Map<Object, Object> response) {
        // A null response reverts, and a parsed config commits; a parse failure is logged and
        // reported and leaves the loader as it is.
        if (response == null) {
            revert();
            return;
        }

        ExperimentConfig config = null;

        try {
            config = ExperimentConfig.fromJson2(JsonUtil.toJsonObject(response), context);
        } catch (JSONException e) {
            Logger.error(logTag, strings[8], e);
            context.getErrorReporter().report(EventType.PARSE_FAILURE, e);
        }

        if (config != null) {
            commit(config);
        }
    }

    synchronized void dispatchChange(ExperimentConfig experimentConfig, String experimentName, String overridesJson, boolean overridden, Callback callback, Set<Long> enrolledIds, boolean pendingChanges, EvalScope evalScope, BaseTask baseTask) {
        // The old event is read before the new one is built, so shouldReplace compares against the
        // configuration active at entry.
        ConfigEvent oldEvent = loader.getExperiments();
        ConfigEvent newEvent = new ConfigEvent(sessionKey, experimentName, overridesJson, context.getEnvironment().getSdkVersion(), context.getEnvironment().getAppVersion(), experimentConfig, enrolledIds, DeviceIds.get(), true);
        // A replacement, or a forced override, runs the full task chain; otherwise the new event
        // is only stored on the active loader and baseTask, which may be null, runs at once.
        if (overridden || shouldReplace(oldEvent, newEvent)) {
            runTask(experimentConfig, new NotifyMovedTaskHolder(this, experimentConfig.getPriority(), newEvent, experimentConfig, callback, enrolledIds, pendingChanges, evalScope, baseTask));
        } else {
            loader.setExperiments(newEvent);
            if (baseTask != null) {
                baseTask.run();
            }
        }
    }

    /**
     * Serializes each value to a plain map for the bridge; fromJsonMap reverses it.
     */
    private static Map<String, Map<Object, Object>> toJsonMap(Map<String, TestValue> map) throws JSONException {
        Map<String, Map<Object, Object>> collect = new HashMap<>();
        for (Map.Entry<String, TestValue> entry : map.entrySet()) {
            collect.put(entry.getKey(), JsonUtil.toMap(entry.getValue().toJson()));
        }

        return collect;
    }

    private Map<String, TestValue> fromJsonMap(Map<String, Map<Object, Object>> map) throws JSONException {
        Map<String, TestValue> collect = new HashMap<>();
        for (Map.Entry<String, Map<Object, Object>> entry : map.entrySet()) {
            try {
                // A ClassCastException is rethrown as JSONException so callers handle one failure
                // type; the first bad entry aborts the whole conversion.
                collect.put(entry.getKey(), (TestValue) Constants.parse(JsonUtil.toJsonObject(entry.getValue()), context));
            } catch (ClassCastException e) {
                throw new JSONException(e.getMessage());
            }
        }

        return collect;
    }

    /**
     * Takes the seven pieces in the same order as the payload storeState sends through the bridge.
     * The new Scope is assigned only after every part parses, so on failure the old snapshot stays
     * in place. Observers get RESTORED, and nothing is sent back through the bridge.
     */
    private synchronized void restoreState(Map<Object, Object> serializedEvent, Map<String, Map<Object, Object>> serializedData, Map<String, Map<Object, Object>> serializedPlaceholders, Map<String, Long> serializedMetadata, Set<Long> serializedExclusions, Set<String> fieldWhitelist, List<Object> serializedFilters) {
        try {
            Scope old = snapshot;

            this.snapshot = new Scope(ConfigEvent.fromJson(JsonUtil.toJsonObject(serializedEvent), context),
                    fromJsonMap(serializedData),
                    fromJsonMap(serializedPlaceholders),
                    serializedMetadata,
                    serializedExclusions,
                    fieldWhitelist,
                    ConfigGroup.listFromJson(JsonUtil.toJsonArray(serializedFilters)));

            notifyObservers(old, snapshot, Event.RESTORED);
        } catch (JSONException e) {
            Logger.error(logTag, strings[14], e);
            context.getErrorReporter().report(EventType.PARSE_FAILURE, e);
        } catch (ApiException e) {
            Logger.error(logTag, strings[13], e);
            context.getErrorReporter().report(EventType.PARSE_FAILURE, e);
        }
    }

    /**
     * Swaps the snapshot and notifies UPDATED before serializing, so the checksum sent with the
     * payload already reflects the new snapshot.
     */
    private synchronized void storeState(ConfigEvent event, Map<String, TestValue> data, Map<String, TestValue> placeholders, Map<String, Long> metadata, Set<Long> exclusions, Set<String> fieldWhitelist, List<ConfigGroup> filters) {
        Scope old = snapshot;
        this.snapshot = new Scope(event, data, placeholders,
                metadata, exclusions, fieldWhitelist, filters);

        notifyObservers(old, this.snapshot, Event.UPDATED);

        try {
            this.bridge.invoke(strings[0], this.checksum(), new Object[]{JsonUtil.toMap(event.toJson()), toJsonMap(data), toJsonMap(placeholders), metadata, exclusions, fieldWhitelist, JsonUtil.toList(ConfigGroup.toJsonArray(filters))});
        } catch (JSONException e) {
            Logger.error(logTag, strings[1], e);
            context.getErrorReporter().report(EventType.PARSE_FAILURE, e);
        }
    }

    private synchronized void computeDiffFor(ExperimentConfig experimentConfig, Callback callback, ConfigEvent event, Set<Long> enrolledExperiments, boolean reenroll, EvalScope evalScope) {
        // Copied so that unmatched rules can be appended without changing the callback's own list.
        List<Rule> pendingRules = new ArrayList<>(callback.getPendingRules());
        Map<Long, Rule> rules = callback.getRulesById();

        // The flag store is updated first because baseScope captures flagStore.current() on the
        // next line.
        flagStore.update(experimentConfig.getOverrides(), evalScope);
        EvalScope baseScope = evalScope.withTracking(flagStore.current()).withTime(pollTimer.now()).withPriority(experimentConfig.getPriority());
        Map<String, TestValue> data = new HashMap<>();
        Map<String, TestValue> placeholders = new HashMap<>();
        Map<String, Long> metadata = new HashMap<>();
        Map<Long, Rule> actions = new HashMap<>();
        Set<Long> syncedExperiments = new HashSet<>();
        Set<Long> syncedEntries = new HashSet<>();

        List<ConfigGroup> filtersList = new ArrayList<>();
        DispatchBatch holder = DispatchBatch.create();

        // The config-level targeting result is reused for every segment below.
        boolean rootExperiment = allMatch(experimentConfig.getTargeting(), baseScope);

        // Filter groups and placeholder values are collected only on a first enrollment or when
        // re-enrollment is requested.
        if (enrolledExperiments.isEmpty() || reenroll) {
            collectFilters(experimentConfig, placeholders, metadata, filtersList, baseScope, this.context);
        }

        Set<String> delete = collectFields(experimentConfig, enrolledExperiments, baseScope);

        runPipeline(experimentConfig, rules, actions, data, syncedEntries, metadata, filtersList, holder, enrolledExperiments, baseScope, appKey, userId, this.context);

        for (SegmentItem segment : experimentConfig.getSegments()) {
            // A segment's group is kept if any of its any-conditions is true, or if all of its
            // all-conditions are true and the root targeting matched; with both lists empty, it is
            // kept exactly when rootExperiment is true.
            if (anyMatch(segment.getAnyConditions(), baseScope) || (allMatch(segment.getAllConditions(), baseScope) && rootExperiment)) {
                filtersList.add(segment.getGroup());
            }
        }

        // Rules the pipeline did not act on become pending: given rules 1, 2 and 3 with an action
        // only for 2, rules 1 and 3 are appended.
        for (Map.Entry<Long, Rule> entry : rules.entrySet()) {
            Long key = entry.getKey();
            if (!actions.containsKey(key)) {
                pendingRules.add(entry.getValue());
            }
        }

        // Batched items are dispatched before the snapshot is stored and results are published.
        dispatcher.dispatch(holder.getItems());

        storeState(event, data, placeholders, metadata, syncedEntries, delete, filtersList);
        publish(new Callback(actions, pendingRules, -1L));

        Logger.debug(logTag, strings[17] + delete);
        Logger.verbose(logTag, strings[16]);
    }

    /**
     * A condition that evaluates to null counts as false; an empty list gives false.
     */
    private static boolean anyMatch(List<Condition> conditions, EvalScope evalScope) {
        for (Condition rule : conditions) {
            Boolean result = rule.evaluate(evalScope);
            if (result != null && result.booleanValue()) {
                return true;
            }
        }
        return false;
    }

    /**
     * A null list passes, and so does an empty one; a null evaluation fails the whole check.
     */
    static boolean allMatch(List<Condition> conditions, EvalScope evalScope) {
        if (conditions == null) {
            return true;
        }

        for (Condition rule : conditions) {
            Boolean result = rule.evaluate(evalScope);
            if (result == null || !result.booleanValue()) {
                return false;
            }
        }

        return true;
    }

    /**
     * The collector holds the same two filter instances that the walker applies, so it can check
     * their decisions while it gathers field keys.
     */
    private static Set<String> collectFields(ExperimentConfig experiment, Set<Long> priority, EvalScope evalScope) {
        FieldCollector collector = new FieldCollector();
        IdFilter idFilter = new IdFilter(priority);
        collector.idFilter = idFilter;
        ScopeFilter scopeFilter = new ScopeFilter(evalScope);
        collector.scopeFilter = scopeFilter;
        FieldWalker walker = new FieldWalker(collector);
        walker.addFilter(idFilter);
        walker.addFilter(scopeFilter);
        experiment.accept(walker);
        return collector.fields;
    }

    /**
     * Visitors run in a chain of eligibility check, then result collector, then batch recorder,
     * and the walker applies its filters in the order they are added. The composite filter is
     * shared by the check, collector and recorder so all three see the same decisions. All wiring
     * must be complete before accept starts the walk.
     */
    private static void runPipeline(ExperimentConfig experimentConfig, Map<Long, Rule> callback, Map<Long, Rule> confidence, Map<String, TestValue> name, Set<Long> mapping, Map<String, Long> data, List<ConfigGroup> placeholders, DispatchBatch metadata, Set<Long> exclusions, EvalScope evalScope, String appKey, String fieldWhitelist, ConfigSource filters) {
        ResultCollector collector = new ResultCollector(callback, confidence, mapping, name, data, placeholders, filters);
        EligibilityCheck check = new EligibilityCheck(null);
        BatchRecorder recorder = new BatchRecorder(metadata);
        ChainedVisitor chain = new ChainedVisitor(check, new ChainedVisitor(collector, recorder));
        ScopeFilter scopeFilter = new ScopeFilter(evalScope);
        NestingFilter nestingFilter = new NestingFilter();
        CompositeFilter compositeFilter = new CompositeFilter();
        IdFilter idFilter = new IdFilter(exclusions);
        VariantCollector variantCollector = new VariantCollector();
        ExperimentWalker walker = new ExperimentWalker(appKey, fieldWhitelist, chain);
        walker.addFilter(scopeFilter);
        walker.addFilter(idFilter);
        walker.addFilter(nestingFilter);
        walker.addFilter(compositeFilter);
        walker.addFilter(variantCollector);
        // Wire the shared filters into the visitors that consult them.
        compositeFilter.nestingFilter = nestingFilter;
        compositeFilter.scopeFilter = scopeFilter;
        compositeFilter.idFilter = idFilter;
        // The nesting filter keeps a back-reference to the walker it filters.
        nestingFilter.walker = walker;
        check.scopeFilter = scopeFilter;
        check.idFilter = idFilter;
        check.compositeFilter = compositeFilter;
        recorder.compositeFilter = compositeFilter;
        collector.variantCollector = variantCollector;
        collector.compositeFilter = compositeFilter;
        experimentConfig.accept(walker);
    }

    /**
     * The walker applies the scope filter before the default filter, and the collector holds both
     * to consult during the walk.
     */
    private static void collectFilters(ExperimentConfig experiment, Map<String, TestValue> data, Map<String, Long> placeholders, List<ConfigGroup> metadata, EvalScope evalScope, ConfigSource whitelist) {
        FilterCollector collector = new FilterCollector(data, placeholders, metadata, whitelist);
        DefaultFilter defaultFilter = new DefaultFilter();
        collector.defaultFilter = defaultFilter;
        ScopeFilter scopeFilter = new ScopeFilter(evalScope);
        collector.scopeFilter = scopeFilter;
        experiment.accept(new FilterWalker(collector).addFilter(scopeFilter).addFilter(defaultFilter));
    }

    /**
     * Returns true on no old event, a strictly higher new priority, an old spec that is not an
     * ExperimentConfig, a different name, or a different variant key, where two null keys count as
     * equal. Old priority 5 with name and variant matching a new priority-5 event returns false,
     * and a lower priority with a new name returns true.
     */
    private static boolean shouldReplace(ConfigEvent oldEvent, ConfigEvent newEvent) {
        if (oldEvent == null) {
            return true;
        }
        if (newEvent.getSpec().getPriority() > oldEvent.getSpec().getPriority()) {
            return true;
        }
        if (!(oldEvent.getSpec() instanceof ExperimentConfig)) {
            return true;
        }
        if (!newEvent.getName().equals(oldEvent.getName())) {
            return true;
        }
        if (!java.util.Objects.equals(newEvent.getVariantKey(), oldEvent.getVariantKey())) {
            return true;
        }
        return false;
    }

    public synchronized void addListener(StateListener listener) {
        this.listeners.add(listener);
    }

    /**
     * The results task is only queued, so it may run after the bridge call that follows.
     */
    private synchronized void publish(Callback callback) {
        context.getEnvironment().execute(ExecutorHolder.workerExecutor, new NotifyResultsTask(this, callback));
        Fetcher methodBridge = this.bridge;
        Object[] objArr = new Object[0];
        methodBridge.invoke(strings[15], this.checksum(), objArr);
    }

    private synchronized void scheduleRefresh() {
        context.getEnvironment().execute(ExecutorHolder.workerExecutor, new NotifyChangedTask(this));
    }

    /**
     * Queued on the worker executor so that observer code does not run while the caller holds this
     * monitor.
     */
    private synchronized void notifyObservers(Scope oldScope, Scope newScope, Event event) {
        context.getEnvironment().execute(ExecutorHolder.workerExecutor, new NotifyMovedTask(this, oldScope, newScope, event));
    }

    final synchronized boolean hasPendingChanges() {
        // True only while tempState is the active loader.
        return this.loader != this.baseState;
    }

    public synchronized ConfigEvent getCurrentEvent() {
        return this.loader.getExperiments();
    }

    public synchronized Set<Long> getSyncedIds() {
        // With no snapshot yet, an empty set is returned instead of null.
        return this.snapshot != null ? this.snapshot.getEnrolledIds() : Collections.emptySet();
    }

    public synchronized Scope getSnapshot() {
        return this.snapshot;
    }

    // Decodes the obfuscated string table.
    static {
        String[] encoded = {
                "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", ""
        };
        String[] decoded = new String[encoded.length];
        // Each character is XORed with one of five keys chosen by its position modulo 5, and the
        // result is interned.
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            for (int pos = 0; pos < chars.length; pos++) {
                int key;
                switch (pos % 5) {
                    case 0:
                        key = 4;
                        break;
                    case 1:
                        key = 119;
                        break;
                    case 2:
                        key = 49;
                        break;
                    case 3:
                        key = 82;
                        break;
                    default:
                        key = 96;
                        break;
                }
                chars[pos] = (char) (chars[pos] ^ key);
            }
            decoded[index] = new String(chars).intern();
        }
        strings = decoded;
        logTag = ConfigSyncManager.class.getSimpleName();
    }
}
