/*
 * When the receiver of a call is a Dialog, each registered view-event listener gets a ViewTarget
 * for that dialog, with a null second argument. Other receivers are ignored.
 */
package com.apptimize;

import android.app.Dialog;

import java.lang.reflect.Method;

/** Hook on Dialog's dismiss: the dialog stops being a tracked root. */
class DialogFollowUpHook extends MethodHook {
    final WindowHooks windowHooks;

    DialogFollowUpHook(WindowHooks windowHooks) {
        this.windowHooks = windowHooks;
    }

    @Override
    public void invoke(Method method, Object receiver, Object[] args) {
        if (!(receiver instanceof Dialog)) {
            return;
        }
        for (ViewEventListener listener : windowHooks.listeners) {
            listener.onEvent(new ViewTarget(receiver, null));
            // Config.loopStop ends the notification early.
            if (Config.loopStop) {
                break;
            }
        }
    }
}
