/*
 * Registers hooks on two PopupWindow methods and two Dialog methods through HookBootstrap, giving
 * each hook object this instance, and keeps the ViewEventListeners that callers add. The
 * constructor runs the popup step first, then the dialog step; each returns at once unless
 * HookBootstrap.isAgentReady, and each ends by calling shutdownAgent. A failed method lookup is
 * reported as HOOK_FAILED through the ConfigSource error reporter and logged as a warning.
 */
package com.apptimize;

import android.app.Dialog;
import android.view.WindowManager;
import android.widget.PopupWindow;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class WindowHooks {

    private ConfigSource configSource;
    /**
     * Listeners are kept in insertion order, duplicates included.
     */
    List<ViewEventListener> listeners = new ArrayList<>();

    public WindowHooks(TaskQueue eventBus, ConfigSource configSource) {
        this.configSource = configSource;
        this.installPopupHooks();
        this.installDialogHooks();
    }

    public void addListener(ViewEventListener viewEventListener) {
        listeners.add(viewEventListener);
    }

    private void installPopupHooks() {
        if (!HookBootstrap.isAgentReady()) {
            return;
        }

        try {
            // getDeclaredMethod finds only methods declared on PopupWindow itself, private ones
            // included. The first method takes a WindowManager.LayoutParams and the second takes
            // no arguments. If the second lookup fails, the first hook stays registered.
            Method firstPopupMethod = PopupWindow.class.getDeclaredMethod(strings[1],
                    WindowManager.LayoutParams.class);
            HookBootstrap.registerDefault(firstPopupMethod, new PopupLayoutHook(this));

            Method secondPopupMethod = PopupWindow.class.getDeclaredMethod(strings[0]);
            HookBootstrap.registerDefault(secondPopupMethod, new PopupMethodHook(this));
        } catch (NoSuchMethodException e) {
            configSource.getErrorReporter().report(EventType.HOOK_FAILED, e);

            Logger.warn(TAG, strings[2], e);
        } finally {
            // Runs whether registration succeeded or failed, so the dialog step afterwards checks
            // isAgentReady after this shutdown.
            HookBootstrap.shutdownAgent();
        }
    }

    private void installDialogHooks() {
        if (!HookBootstrap.isAgentReady()) {
            return;
        }
        try {
            // Both Dialog lookups take no arguments; a failure reports HOOK_FAILED and logs
            // strings[3].
            Method firstDialogMethod = Dialog.class.getDeclaredMethod(strings[4]);
            HookBootstrap.registerDefault(firstDialogMethod, new DialogListenerProxy(this));

            Method secondDialogMethod = Dialog.class.getDeclaredMethod(strings[5]);
            HookBootstrap.registerDefault(secondDialogMethod, new DialogFollowUpHook(this));
        } catch (NoSuchMethodException e) {
            configSource.getErrorReporter().report(EventType.HOOK_FAILED, e);

            Logger.warn(TAG, strings[3], e);
        } finally {
            HookBootstrap.shutdownAgent();
        }

    }

    static final String TAG = WindowHooks.class.getSimpleName();

    /**
     * Indexes 0 and 1 name the popup methods, 4 and 5 name the Dialog methods, and 2 and 3 are the
     * popup and dialog warning messages.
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
            WindowHooks.strings = strings;
        }
    }

    // Strings are stored XOR-obfuscated with a five-character key.
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; ++i) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 101;
                    break;
                case 1:
                    key = 5;
                    break;
                case 2:
                    key = 52;
                    break;
                case 3:
                    key = 11;
                    break;
                default:
                    key = 14;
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
