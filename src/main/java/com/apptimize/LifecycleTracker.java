package com.apptimize;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

/**
 * This takes care of the triggering of the activity events that we're tracking, and
 * dispatches those events to its listeners.
 */
public class LifecycleTracker implements LifecycleSink {
    private static final String tag;
    private static final String[] messages;

    /**
     * Dispatches lifecycle events; null when hooks cannot run
     */
    private EventDispatcher dispatcher;

    List<ActivityListener> listeners = new CopyOnWriteArrayList<>();

    /** Registers activity lifecycle callbacks on the application and,
     * if hooks can run, sets up the dispatcher with the given ClassLoader
     *
     * @param application
     * @param loader
     */
    LifecycleTracker(Application application, ClassLoader loader) {
        ActivityCallbacks watcher = new ActivityCallbacks(this, null);
        application.registerActivityLifecycleCallbacks(watcher);

        if (!HookBootstrap.canRun()) {
            Logger.warn(tag, String.format(messages[0]));
            return;
        }
        dispatcher = new EventDispatcher(loader);

        // If an activity is already in front, hand it to the watcher
        if (ApptimizeUtils.hasFocusedWindow(application)) {
            Activity activity = ApptimizeUtils.findCurrentActivity(application);
            if (activity != null) {
                TaskDispatcher.postAsync(new ActivityResumeTask(this,
                                                                watcher,
                                                                activity));
            }
        }
    }

    /**
     * Returns a LifecycleTracker bound to the Application instance of
     * the given Context, or null if the application context is not an
     * Application
     * @param ctx
     * @return
     */
    public static LifecycleTracker getInstance(Context ctx) {
        Context appContext = ctx.getApplicationContext();
        if (appContext instanceof Application) {
            AtomicReference<LifecycleTracker> ref = new AtomicReference<>();
            TaskDispatcher.dispatch(new CreateManagerTask(appContext, ctx, ref));
            return ref.get();
        } else {
            Logger.info(tag, messages[1]);
            return null;
        }
    }

    @Override
    public synchronized void addListener(ActivityListener listener) {
        listeners.add(listener);
    }

    @Override
    public void dispatch(LifecycleEvent event) {
        // dispatcher is null when hooks could not be set up
        if (dispatcher != null) {
            dispatcher.dispatch(event);
        }
    }

    /** Strings are stored XOR-encoded and decoded once at class load */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 86;
                    break;
                case 1:
                    key = 78;
                    break;
                case 2:
                    key = 104;
                    break;
                case 3:
                    key = 107;
                    break;
                default:
                    key = 3;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    static {
        messages = new String[] { decode(""), decode("") };
        tag = LifecycleTracker.class.getSimpleName();
    }
}
