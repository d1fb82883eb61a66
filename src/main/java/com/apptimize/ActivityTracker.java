/*
 * Tracks which activities are started and whether the app is in the foreground, and tells
 * registered lifecycle listeners about launches, foreground and background changes. When a
 * lifecycle sink is given, activity events arrive from it through the static trackActivity and
 * enterBackground bridges. The first started activity moves the state machine to ACTIVE and
 * notifies listeners. enterBackground sets PAUSING and runs the scheduler's transition task now or
 * after a delay, and markForeground turns PAUSING into INACTIVE and broadcasts onBackground. State
 * checks happen under the object lock, while listener callbacks run outside it.
 */
package com.apptimize;

import android.app.Activity;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ActivityTracker implements LifecycleNotifier, Marker {
    private final ConfigSource config;
    private final ProcessStateCache stateCache;
    /**
     * Copy-on-write, so the notification loops can iterate without holding the lock, and an
     * addListener during a broadcast cannot cause a ConcurrentModificationException.
     */
    private List<ConditionalLifecycle> lifecycles = new CopyOnWriteArrayList<ConditionalLifecycle>();
    private Scheduler scheduler;
    private ForegroundState state;
    /**
     * Weak-keyed set, so a started activity that is otherwise unreachable can be collected without
     * being removed here; trackActivity uses its emptiness to spot the first start.
     */
    Set<Activity> startedActivities = Collections.newSetFromMap(new WeakHashMap<Activity, Boolean>());
    private Set<Activity> visibleActivities = Collections.newSetFromMap(new WeakHashMap<Activity, Boolean>());
    /**
     * Last broadcast phase; notifyCurrent replays it to a listener added later, and it starts at
     * NONE so early listeners get nothing.
     */
    private LifecyclePhase phase = LifecyclePhase.NONE;
    /**
     * Weak so the tracker does not keep the last foreground activity alive; notifyCurrent skips
     * replay once it is cleared.
     */
    private WeakReference<Activity> currentActivity = new WeakReference<Activity>(null);
    /**
     * Each method copies this into a local once at entry; with zero, every switch below runs one
     * case and stops.
     */
    public static int debugFlag;

    private static final String TAG;

    private final static String[] strings;

    // Decodes the string table.
    static {
        String[] decoded = new String[4];
        int index = 0;
        String encoded = "";
        // step starts at -1, so the default branch fills slot 0 first; each later case fills the
        // next slot and sets step for the one after, and case 2 leaves the loop once slot 3 is
        // filled.
        int step = -1;
        outer:
        while (true) {
            int current = step;
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int pos = 0;
            boolean ready = length > 1;
            while (true) {
                if (!ready && length != 0) {
                    int at = pos;
                    while (true) {
                        int key;
                        switch (pos % 5) {
                            case 0:
                                key = 37;
                                break;
                            case 1:
                                key = 113;
                                break;
                            case 2:
                                key = 104;
                                break;
                            case 3:
                                key = 112;
                                break;
                            default:
                                key = 58;
                                break;
                        }
                        chars[at] = (char) (chars[at] ^ key);
                        pos++;
                        if (length != 0) {
                            break;
                        }
                        at = length;
                    }
                    ready = true;
                    continue;
                }
                if (length <= pos) {
                    String value = new String(chars).intern();
                    switch (current) {
                        case 0:
                            decoded[index] = value;
                            index = 2;
                            encoded = "";
                            step = 1;
                            continue outer;
                        case 1:
                            decoded[index] = value;
                            index = 3;
                            encoded = "";
                            step = 2;
                            continue outer;
                        case 2:
                            decoded[index] = value;
                            break outer;
                        default:
                            decoded[index] = value;
                            index = 1;
                            encoded = "";
                            step = 0;
                            continue outer;
                    }
                }
                ready = false;
            }
        }
        strings = decoded;
        // Log tag taken from the simple class name, used by the warn and debug messages below.
        TAG = ActivityTracker.class.getSimpleName();
    }

    public ActivityTracker(LifecycleSink lifecycle, ConfigSource config, ProcessStateCache stateCache) {
        int flag = debugFlag;
        this.stateCache = stateCache;
        this.config = config;
        // The scheduler runs a BackgroundTransitionTask bound to this tracker; enterBackground
        // decides whether it runs at once or after a delay.
        this.scheduler = config.getTimerFactory().create(new BackgroundTransitionTask(this));
        this.state = ForegroundState.INITIAL;

        // With no sink, no activity events are wired in here, and the state stays INITIAL until
        // the static bridges are called.
        if (lifecycle != null) {
            lifecycle.addListener(new ActivityEventHandler(this, null));
        }

        if (flag != 0) {
            BaseTask.flipped = !BaseTask.flipped;
        }
    }

    @Override
    public void addListener(LifecycleListener listener) {
        // The current phase is replayed straight to the new listener first; only afterwards is the
        // listener stored, wrapped in a ConditionalLifecycle with the process state cache, so
        // later broadcasts go through the wrapper.
        notifyCurrent(listener);
        lifecycles.add(new ConditionalLifecycle(stateCache, listener));
    }

    private void notifyCurrent(LifecycleListener listener) {
        int flag = debugFlag;
        Activity currentActivity = this.currentActivity.get();
        // Nothing to replay if no activity was ever recorded or it has been collected.
        if (currentActivity == null) {
            return;
        }

        // TrackerSwitchMap turns the phase into a case number; with debugFlag zero exactly one
        // callback fires: onLaunch, onBackground or onForeground.
        switch (TrackerSwitchMap.phase[phase.ordinal()]) {
            case 1:
                listener.onLaunch(currentActivity);
                if (flag == 0) {
                    return;
                }
                // fall through
            case 2:
                listener.onBackground();
                if (flag == 0) {
                    return;
                }
                // fall through
            case 3:
                listener.onForeground(currentActivity);
                break;
            default:
                return;
        }
    }

    final void markForeground() {
        int flag = debugFlag;
        boolean shouldNotify = false;

        // Only the state check and change are locked, so at most one caller sees PAUSING and
        // broadcasts; the listeners then run without holding the tracker's monitor.
        synchronized (this) {
            if (state == ForegroundState.PAUSING) {
                state = ForegroundState.INACTIVE;
                shouldNotify = true;
                if (flag != 0) {
                    shouldNotify = false;
                }
            }
        }

        if (shouldNotify) {
            phase = LifecyclePhase.BACKGROUND;
            for (LifecycleListener lifecycle : lifecycles) {
                lifecycle.onBackground();
            }
        }
    }

    private synchronized void enterBackground(boolean isActivityDestroyed) {
        // A repeated background request while already PAUSING or INACTIVE is logged and ignored,
        // so the scheduler is not run a second time.
        if (state == ForegroundState.PAUSING || state == ForegroundState.INACTIVE) {
            Logger.debug(TAG, strings[0]);
            return;
        }

        state = ForegroundState.PAUSING;
        // A destroyed activity triggers the transition task at once; otherwise it is scheduled
        // after a delay of 600.
        if (isActivityDestroyed) {
            scheduler.runNow();
            if (debugFlag == 0) {
                return;
            }
        }

        scheduler.runAfter(600L);
    }

    private void onStarted(Activity activity) {
        int flag = debugFlag;
        boolean shouldNotify = false;
        boolean isResumed = false;
        synchronized (this) {
            // The case number comes from TrackerSwitchMap. Case 1 only warns. Case 2 sets ACTIVE
            // silently. Case 3 sets ACTIVE and marks a launch. Case 4 sets ACTIVE and marks a
            // plain foreground.
            switch (TrackerSwitchMap.state[state.ordinal()]) {
                case 1:
                    Logger.warn(TAG, strings[1]);
                    if (flag == 0) {
                        break;
                    }
                    // fall through
                case 2:
                    state = ForegroundState.ACTIVE;
                    if (flag == 0) {
                        break;
                    }
                    // fall through
                case 3:
                    state = ForegroundState.ACTIVE;
                    shouldNotify = true;
                    isResumed = true;
                    if (flag == 0) {
                        break;
                    }
                    // fall through
                case 4:
                    state = ForegroundState.ACTIVE;
                    shouldNotify = true;
                    break;
                default:
                    break;
            }
        }

        if (shouldNotify) {
            // A launch records phase LAUNCHED and calls onLaunch; otherwise the phase is RESUMED
            // and onForeground is called. With debugFlag zero each listener gets exactly one of
            // the two.
            phase = isResumed ? LifecyclePhase.LAUNCHED : LifecyclePhase.RESUMED;
            currentActivity = new WeakReference<Activity>(activity);
            for (LifecycleListener lifecycle : lifecycles) {
                if (isResumed) {
                    lifecycle.onLaunch(activity);
                    if (flag == 0) {
                        continue;
                    }
                }
                lifecycle.onForeground(activity);
                if (flag != 0) {
                    break;
                }
            }
        }
    }

    final boolean isInternalCall() {
        int flag = debugFlag;
        // Walks the whole current stack and returns true as soon as any frame's class and method
        // names match the two stored strings.
        for (StackTraceElement stackTraceElement : Thread.currentThread().getStackTrace()) {
            if (stackTraceElement.getClassName().equals(strings[3]) && stackTraceElement.getMethodName().equals(strings[2])) {
                return true;
            }
            if (flag != 0) {
                break;
            }
        }

        return false;
    }

    private void trackActivity(Activity activity) {
        boolean isEmpty;
        synchronized (this) {
            // Reading emptiness and adding under the same lock means only one of two concurrent
            // first starts sees an empty set and calls onStarted.
            isEmpty = startedActivities.isEmpty();
            startedActivities.add(activity);
        }

        if (isEmpty) {
            onStarted(activity);
        }
    }

    /**
     * Visibility is kept in its own weak set, apart from startedActivities, and changes under the
     * same lock.
     */
    final synchronized void markVisible(Activity activity) {
        visibleActivities.add(activity);
    }

    final synchronized void markHidden(Activity activity) {
        visibleActivities.remove(activity);
    }

    /**
     * Static bridges that let other classes in the package reach the private trackActivity and
     * enterBackground.
     */
    static void trackActivity(ActivityTracker tracker, Activity activity) {
        tracker.trackActivity(activity);
    }

    static void enterBackground(ActivityTracker tracker, boolean isActivityDestroyed) {
        tracker.enterBackground(isActivityDestroyed);
    }
}
