package com.apptimize;

import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ViewHookManager {
    final static String tag;
    private static final String[] strings;

    /**
     * Marks whether or not hooks have been attached to the application classes necessary
     * for view tracking
     */
    private boolean initialized;

    /**
     * Whether we've warned the user that methods we want to instrument couldn't be found
     */
    private boolean warned;

    /**
     * Links view objects to their identifiers.
     */
    final Map<Object, Integer> viewIds;

    /**
     * ViewListener objects registered with this manager
     */
    final List<ViewListener> listeners;

    /* Package */
    AppConfig host;
    ViewCache bridge;

    /** Strings are stored XOR-encoded and decoded once at class load */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 73;
                    break;
                case 1:
                    key = 68;
                    break;
                case 2:
                    key = 31;
                    break;
                case 3:
                    key = 79;
                    break;
                default:
                    key = 79;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    static {
        String[] array = new String[11];
        for (int i = 0; i < array.length; i++) {
            array[i] = decode("");
        }
        strings = array;
    }

    /** Checks whether a required platform class is present and reports
     * a missing class otherwise
     */
    private static void checkAvailable(ConfigSource tracker)
    {
        try {
            Class.forName(strings[4]);
            Logger.debug(tag, strings[5]);
        } catch (ClassNotFoundException ex) {
            tracker.getErrorReporter().report(EventType.MISSING_CLASS);
        }
    }

    public ViewHookManager(AppConfig host, ClassLoader loader, ConfigSource tracker) {
        this.viewIds = new WeakHashMap<Object, Integer>();
        this.listeners = new CopyOnWriteArrayList<ViewListener>();
        this.warned = false;
        this.initialized = false;
        this.host = host;
        this.bridge = host.getViewCache();
        checkAvailable(tracker);
        this.hookClasses(loader);
    }

    /** Check if a view can have ViewManager-specific hooks
     * attached. This check is done by looking for a certain method
     * rather than by a subtype check
     */
    public static boolean isCompatibleView(View view)
    {
        return ViewUtils.hasMethod(view, strings[10]);
    }

    /** Attaches hooks to the class of a compatible view object
     * @param view
     */
    synchronized public void registerView(View view) {
        if (isCompatibleView(view)) {
            Class<?> clazz = view.getClass();
            HookBootstrap.registerByName(clazz,
                                         strings[3],
                                         new NodeTraverser(this));
        }
    }

    /**
     * Hook onto View subclasses by using the given class
     * loader. Runs only once
     * @param loader The ClassLoader object used to load app classes
     */
    private void hookClasses(ClassLoader loader) {
        if (initialized) {
            return;
        } else {
            initialized = true;
        }

        // Classes that cannot be loaded are skipped
        String[] classNames = new String[] {
                strings[6], strings[7],strings[8], strings[9]
        };
        for (String className : classNames) {
            try {
                hookMethod(loader.loadClass(className));
            } catch (ClassNotFoundException ex) {
                continue;
            }
        }
    }

    private void hookMethod(Class<?> clazz) {
        try {
            Method method = ViewUtils.findMethod(clazz, strings[2], ViewGroup.class, Integer.TYPE);
            HookBootstrap.registerDefaultWithArgs(method, new CounterHandler(this));
        } catch (NoSuchMethodException e) {
            logFailureOnce();
            Logger.error(tag, strings[1], e);
        }
    }

    public void addListener(ViewListener listener) {
        listeners.add(listener);
    }

    public Integer getViewId(Object object) {return viewIds.get(object);}

    /**
     * Writes a log message describing instrumentation
     * errors, at most once per instance.
     */
    private void logFailureOnce() {
        if (!warned) {
            Logger.info(tag, strings[0]);
            warned = true;
        }
    }
    static {
        tag = ViewHookManager.class.getSimpleName();
    }
}
