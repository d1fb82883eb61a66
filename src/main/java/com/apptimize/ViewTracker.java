/*
 * Coordinates view tracking for an Android app. The constructor wires window hooks, a module
 * registry, a Config, a session Listener, and lifecycle, session, experiment and fragment
 * listeners, then posts a setup task if the experiment manager already has state. Tree nodes and
 * segment paths for activities, tracked targets and arbitrary objects are built lazily and
 * memoized in three NodeCaches, and each node and path getter calls eventBus.checkThread first.
 * Paths feed ExperimentManager activation and deactivation, while updates, resets, attaches and
 * detaches become tasks posted or enqueued on the TaskQueue.
 */
package com.apptimize;

import android.app.Activity;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewTracker {

    final ExperimentManager experimentManager;
    private final ViewRegistry viewRegistry;
    /**
     * Registry shared with Config and filled by initModules; Config is created from it and then
     * set back into it.
     */
    private ModuleRegistry viewInfo;
    private WindowHooks windowHooks;

    ImageCache imageCache;

    public ViewTracker(ClassLoader classLoader, LifecycleSink application,
                RealtimeSession session, final ConfigSource eventLogger,
                final ExperimentManager experimentManager, TaskQueue eventBus, ImageCache imageCache, boolean enabled) {

        // Snapshot of the static flag; if it was set on entry, the constructor ends by toggling
        // BaseTask.controlFlag.
        boolean controlFlag = ViewTracker.controlFlag;

        // eventBus is assigned first because postSetup, which may run later in this constructor,
        // posts to it.
        this.eventBus = eventBus;
        this.imageCache = imageCache;
        this.experimentManager = experimentManager;
        // WindowHooks installs its hooks inside its own constructor, so this forwarder is
        // registered only after installation.
        windowHooks = new WindowHooks(eventBus, eventLogger);
        windowHooks.addListener(new ViewEventForwarder(this, null));

        viewInfo = new ModuleRegistry();

        viewRegistry = new ViewRegistry(this);

        // Config and ModuleRegistry refer to each other: Config takes viewInfo here, then
        // setConfig hands Config back before the modules are registered.
        this.dataSource = new Config(classLoader, viewInfo, eventBus, viewRegistry, eventLogger);
        this.enabled = enabled;

        viewInfo.setConfig(dataSource);

        initModules(viewInfo, imageCache);

        this.sessionManager = new Listener(this, session, eventLogger.getSessionConfig(), eventBus);

        // application and session may be null; their listeners are then simply not registered.
        if (application != null) {
            application.addListener(new ActivityLifecycleAdapter(this, null));
        }

        if (session != null) {
            session.setMessageHandler(new SessionListener(this, null));
        }

        this.imageCache.setListener(sessionManager);

        // If the experiment manager already has state, settings are applied now with isStartUp
        // false; the test listener is registered only after this check.
        if (experimentManager.getCurrentState() != null) {
            postSetup(false);
        }

        experimentManager.addTestListener(new ExperimentStateListener(this, null));

        // Hook-based activity and fragment listeners are added only when HookBootstrap reports
        // that it is enabled.
        if (HookBootstrap.isEnabled()) {
            if (application != null) {
                application.addListener(new HookLifecycleAdapter(this, null));
            }
            this.dataSource.getFragmentHooks().addListener(new FragmentAdapter(this, null));
        }
        if (controlFlag) {
            BaseTask.controlFlag = !BaseTask.controlFlag;
        }
    }
    public static boolean controlFlag;

    /**
     * Registers twelve modules in a fixed order. ResourceModule and ResourceImageModule get the
     * ImageCache's Resources, and ResourceImageModule and ImageCacheModule get the ImageCache
     * itself.
     */
    private static void initModules(ModuleRegistry viewInfo, com.apptimize.ImageCache config) {
        Resources res = config.getResources();
        ResourceModule.register(viewInfo, res);
        ResourceImageModule.register(viewInfo, res, config);
        ViewModule.register(viewInfo);
        TextModule.register(viewInfo);
        ImageModule.register(viewInfo);
        ButtonModule.register(viewInfo);
        ListModule.register(viewInfo);
        LayoutModule.register(viewInfo);
        ScrollModule.register(viewInfo);
        WebModule.register(viewInfo);
        ProgressModule.register(viewInfo);
        ImageCacheModule.register(viewInfo, config);
    }

    /**
     * Within this class, isStartUp is true when called from refresh and onSessionStart and false
     * when called from the constructor.
     */
    private void postSetup(final boolean isStartUp) {
        eventBus.post(new ApplySettingsTask(this, isStartUp));
    }

    /**
     * Returns an empty array for an untrackable activity; otherwise it returns the activity node's
     * JSON first, then one entry per touch-cache node. With controlFlag set, the loop stops after
     * the first touch node, so three cached touches give four entries normally and two with the
     * flag.
     */
    public JSONArray getTreesJson(Activity activity) {

        boolean controlFlag = ViewTracker.controlFlag;
        eventBus.checkActivity(activity);
        eventBus.checkThread();

        JSONArray ret = new JSONArray();

        if (!isTrackable(activity)) {
            return ret;
        }
        ret.put(getActivityNode(activity).toJson());


        final NodeCache<TrackedTarget> touches = touchCache;
        for (TreeNode node : touches.nodes()) {
            ret.put(node.toJson());
            if (controlFlag) {
                break;
            }
        }

        return ret;
    }


    /**
     * Each NodeCache stores both a node and a path per key, filled independently by the matching
     * node and path getters.
     */
    private final NodeCache<Activity> activityCache = new NodeCache<>(true);

    final NodeCache<Object> objectCache = new NodeCache<>(true);
    NodeCache<TrackedTarget> touchCache = new NodeCache<>(false);
    DeviceInfo deviceInfo = DeviceInfo.current();
    final TaskQueue eventBus;
    final Listener sessionManager;

    /**
     * This is a WeakHashMap, so an entry disappears once its key object is garbage collected; the
     * values come from registerTarget.
     */
    final Map<Object, Boolean> weakTargets = new WeakHashMap<>();
    final boolean enabled;
    final Config dataSource;

    /**
     * Memoized per activity: the first call builds the node with TreeNode.forActivity and caches
     * it, and later calls return that same node.
     */
    private TreeNode getActivityNode(Activity activity) {

        eventBus.checkActivity(activity);
        eventBus.checkThread();

        TreeNode node = activityCache.getNode(activity);
        if (node != null) {
            return node;
        }

        node = TreeNode.forActivity(activity, deviceInfo, dataSource);
        activityCache.putNode(activity, node);
        return node;
    }

    private TreeNode getFragmentNode(Activity activity, TrackedTarget touch, View view) {

        eventBus.checkThread();

        // Keyed only by the TrackedTarget, so activity and view matter only on the first call for
        // a given target.
        TreeNode node = touchCache.getNode(touch);
        if (node != null) {
            return node;
        }

        node = TreeNode.forTarget(touch, activity, view, deviceInfo, dataSource);
        touchCache.putNode(touch, node);
        return node;
    }


    private TreeNode getObjectNode(Object view, View rootView, Integer rootViewId) {

        eventBus.checkThread();

        // rootView and rootViewId are used only when the node is first created; a later call with
        // another root returns the cached node unchanged.
        TreeNode node = objectCache.getNode(view);
        if (node != null) {
            return node;
        }

        node = TreeNode.forView(view, rootView, rootViewId, deviceInfo, dataSource);
        objectCache.putNode(view, node);
        return node;
    }

    final List<Segment> getActivityPath(Activity activity) {

        eventBus.checkActivity(activity);
        eventBus.checkThread();

        // The path is a ComponentList starting from a single segment built from a table name and
        // the activity's class, and it is cached like the node.
        List<Segment> list = activityCache.getPath(activity);
        if (list != null) {
            return list;
        }

        list = new ComponentList(this, Reflection.createSegment(strings[5], activity.getClass(), null));
        activityCache.putPath(activity, list);
        return list;
    }

    private List<Segment> getFragmentPath(Activity activity, TrackedTarget touch) {

        eventBus.checkThread();

        List<Segment> list = touchCache.getPath(touch);
        if (list != null) {
            return list;
        }

        // The fragment segment records both the target's class and the activity's class; the list
        // is cached under the TrackedTarget.
        list = new ComponentList(this, Reflection.createSegment(strings[3], touch.getTarget().getClass(), activity.getClass()));
        touchCache.putPath(touch, list);
        return list;
    }

    private List<Segment> getObjectPath(Object root, Integer rootId) {

        eventBus.checkThread();
        List<Segment> list = objectCache.getPath(root);
        if (list != null) {
            return list;
        }

        // rootId is fixed into the indexed segment on first creation; later calls for the same
        // root with a different rootId get the cached path.
        list = new ComponentList(this, Reflection.createIndexedSegment(strings[4], root.getClass(), null, rootId));
        objectCache.putPath(root, list);

        return list;
    }

    /**
     * Returns the target objects behind the touch-cache keys in a new list; a set controlFlag
     * limits the list to at most one.
     */
    public List<Object> getTrackedTargets() {

        boolean controlFlag = ViewTracker.controlFlag;
        final List<Object> activities = new ArrayList<>();
        final NodeCache<TrackedTarget> touches = touchCache;
        for (TrackedTarget touch : touches.keys()) {
            activities.add(touch.getTarget());
            if (controlFlag) {
                break;
            }
        }

        return activities;
    }

    /**
     * Concatenates nodes from the activity, touch and object caches, in that order, into a new
     * list, without calling checkThread.
     */
    final List<TreeNode> getAllNodes() {

        List<TreeNode> nodes = new ArrayList<>();

        nodes.addAll(activityCache.nodes());
        nodes.addAll(touchCache.nodes());
        nodes.addAll(objectCache.nodes());

        return nodes;
    }

    /**
     * Drains the event bus before posting a start-up setup task, whereas onSessionStart posts
     * without draining.
     */
    final void refresh() {

        eventBus.drain();

        postSetup(true);
    }

    final void reset() {
        eventBus.enqueue(new ResetTask(this));
    }

    /**
     * The name from optString, which is empty when absent, goes to updateName. The groups array is
     * then parsed and loaded through imageCache with a StylesUpdateTask holding the current
     * orientation, and scheduleRefresh runs even when parsing fails.
     */
    private void applyUpdate(Activity activity, JSONObject command) {

        eventBus.checkActivity(activity);
        eventBus.checkThread();

        String value = command.optString(strings[2]);
        sessionManager.updateName(value);

        try {
            // getJSONArray throws when the key is missing or does not hold an array; the error is
            // then logged and no groups are loaded.
            JSONArray items = command.getJSONArray(strings[1]);
            List<ConfigGroup> groups = ConfigGroup.listFromJson(items);
            Integer orientation = deviceInfo.getOrientation();
            StylesUpdateTask task = new StylesUpdateTask(this, orientation, groups);

            imageCache.loadAll(groups, task);
        } catch (JSONException e) {
            Logger.error(TAG, strings[0], e);
        }
        sessionManager.scheduleRefresh();
    }

    private void forwardUpdate(JSONObject command) {
        sessionManager.handleCommand(command);
    }

    private void attachObservers(TreeNode node, View view) {

        eventBus.checkThread();

        // Each call adds fresh layout and scroll listeners, so attaching the same view twice
        // registers two of each.
        ViewTreeObserver observer = view.getViewTreeObserver();
        if (observer != null) {
            ViewTreeObserver.OnGlobalLayoutListener layoutListener = new LayoutChangeListener(this);
            observer.addOnGlobalLayoutListener(layoutListener);

            observer.addOnScrollChangedListener(new ScrollChangeListener(this));
        }

        // A null node skips applying settings, but a refresh is still scheduled.
        if (node != null) {
            node.applySettings(deviceInfo);

        }

        sessionManager.scheduleRefresh();
    }

    final void syncSession() {

        sessionManager.scheduleRefresh();
    }

    /**
     * The event bus hears onResume before the activity is recorded and a ViewResumeTask is posted.
     */
    final void resumeActivity(final Activity activity) {

        eventBus.onResume(activity);
        currentActivity = new WeakReference<>(activity);

        eventBus.post(new ViewResumeTask(this, activity));
    }

    /**
     * Held weakly so the tracker does not keep a finished activity alive; getCurrentActivity
     * returns null before any resume or after the activity is collected.
     */
    private WeakReference<Activity> currentActivity = new WeakReference<>(null);

    final Activity getCurrentActivity() {
        return currentActivity.get();
    }

    final void onSessionStart() {
        postSetup(true);
    }

    /**
     * Deactivates only a path already cached by getActivityPath and never builds one, so an
     * activity whose path was never requested is left alone.
     */
    private void deactivateActivity(Activity activity) {

        List<Segment> path = activityCache.getPath(activity);
        if (path != null) {
            experimentManager.deactivatePath(path);
        }
    }

    /**
     * Only informs the event bus; currentActivity keeps pointing at the paused activity.
     */
    final void pauseActivity(final Activity activity) {
        eventBus.onPause(activity);
    }

    /**
     * True whenever tracking is not enabled; when it is enabled, true only for activities where
     * ApptimizeUtils.isExplicitlyEnabled returns true.
     */
    final boolean isTrackable(Activity activity) {
        return !enabled || ApptimizeUtils.isExplicitlyEnabled(activity);
    }

    private void registerTarget(Object obj, Activity activity) {
        Boolean suppressed = isTrackable(activity);
        weakTargets.put(obj, suppressed);
    }


    private void activateObject(Object obj) {

        // activateObject and deactivateObject act only on an object path cached earlier by
        // getObjectPath.
        List<Segment> path = objectCache.getPath(obj);
        if (path != null) {
            experimentManager.activatePath(path);
        }

    }

    final void selectObject(final Object obj, final View view, final Integer rootViewId) {
        eventBus.enqueue(new FragmentSelectTask(this, obj, view, rootViewId));
    }


    private void deactivateObject(Object obj) {

        List<Segment> path = objectCache.getPath(obj);
        if (path != null) {
            experimentManager.deactivatePath(path);
        }
    }

    private void attachTarget(TrackedTarget touch, View decorView) {

        eventBus.post(new TargetAttachTask(this, touch, decorView));
    }

    private void detachTarget(TrackedTarget touch) {

        // Deactivation happens within this call, ahead of posting the TargetDetachTask.
        List<Segment> path = touchCache.getPath(touch);
        if (path != null) {
            experimentManager.deactivatePath(path);
        }

        eventBus.post(new TargetDetachTask(this, touch));
    }

    /**
     * Each static method from here down calls the same-named private method on the given tracker,
     * which gives code outside this class access to it.
     */
    static TreeNode getActivityNode(ViewTracker tracker, Activity activity) {
        return tracker.getActivityNode(activity);
    }

    static void attachObservers(ViewTracker tracker, TreeNode node, View view) {
        tracker.attachObservers(node, view);
    }

    static TreeNode getObjectNode(ViewTracker tracker, Object obj, View view, Integer rootViewId) {
        return tracker.getObjectNode(obj, view, rootViewId);
    }

    static List<Segment> getObjectPath(ViewTracker tracker, Object obj, Integer rootId) {
        return tracker.getObjectPath(obj, rootId);
    }

    static TreeNode getFragmentNode(ViewTracker tracker, Activity activity, TrackedTarget touch, View view) {
        return tracker.getFragmentNode(activity, touch, view);
    }

    static List<Segment> getFragmentPath(ViewTracker tracker, Activity activity, TrackedTarget touch) {
        return tracker.getFragmentPath(activity, touch);
    }

    static void deactivateActivity(ViewTracker tracker, Activity activity) {
        tracker.deactivateActivity(activity);
    }

    static void registerTarget(ViewTracker tracker, Object obj, Activity activity) {
        tracker.registerTarget(obj, activity);
    }

    static void activateObject(ViewTracker tracker, Object obj) {
        tracker.activateObject(obj);
    }

    static void deactivateObject(ViewTracker tracker, Object obj) {
        tracker.deactivateObject(obj);
    }

    static void attachTarget(ViewTracker tracker, TrackedTarget touch, View view) {
        tracker.attachTarget(touch, view);
    }

    static void detachTarget(ViewTracker tracker, TrackedTarget touch) {
        tracker.detachTarget(touch);
    }

    static void applyUpdate(ViewTracker tracker, Activity activity, JSONObject command) {
        tracker.applyUpdate(activity, command);
    }

    static void forwardUpdate(ViewTracker tracker, JSONObject command) {
        tracker.forwardUpdate(command);
    }

    static void postSetup(ViewTracker tracker, boolean isStartUp) {
        tracker.postSetup(isStartUp);
    }


    static final String TAG = ViewTracker.class.getSimpleName();

    /**
     * Six entries are filled by the static block: index 0 is the update-error log message, 1 and 2
     * are the update's JSON keys, and 3 to 5 are the segment names for fragment, object and
     * activity paths.
     */
    private static String[] strings = null;

    static {
        {
            final String[] strings = new String[6];
            extract(strings, 0, decode(""));
            extract(strings, 1, decode(""));
            extract(strings, 2, decode(""));
            extract(strings, 3, decode(""));
            extract(strings, 4, decode(""));
            extract(strings, 5, decode(""));
            ViewTracker.strings = strings;
        }
    }

    // Strings are stored XOR-obfuscated with a five-character key.
    private static String decode(String s) {
        // XOR with the same key sequence applied twice returns the input, and intern makes equal
        // results share one String instance.
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; ++i) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 64;
                    break;
                case 1:
                    key = 43;
                    break;
                case 2:
                    key = 91;
                    break;
                case 3:
                    key = 72;
                    break;
                default:
                    key = 5;
                    break;
            }
            chars[i] ^= key;
        }
        return new String(chars).intern();
    }

    private static void extract(String[] strings, int k, String s) {
        strings[k] = s;
    }

}
