/*
 * Hook on a popup's dismiss: each window listener gets the receiver wrapped in a ViewTarget with
 * no root view. The loop stops early once Config.loopStop is set.
 */
package com.apptimize;

import java.lang.reflect.Method;

/** Hook on PopupWindow's dismiss: the popup stops being a tracked root. */
class PopupMethodHook extends MethodHook {
    final WindowHooks windowHooks;

    PopupMethodHook(WindowHooks windowHooks) {
        this.windowHooks = windowHooks;
    }

    @Override
    public void invoke(Method method, Object receiver, Object[] args) {
        for (ViewEventListener listener : windowHooks.listeners) {
            // The flag is checked after each call, so when any listener is registered, at least
            // the first is notified.
            listener.onEvent(new ViewTarget(receiver, null));
            if (Config.loopStop) {
                break;
            }
        }
    }
}
