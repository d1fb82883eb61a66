package com.apptimize;

import android.view.View;
import android.widget.PopupWindow;

import java.lang.reflect.Method;

/** Hook on the PopupWindow method that shows its window: the popup becomes a tracked root. */
class PopupLayoutHook extends MethodHook {
    final WindowHooks windowHooks;

    PopupLayoutHook(WindowHooks windowHooks) {
        this.windowHooks = windowHooks;
    }

    @Override
    public void invoke(Method method, Object receiver, Object[] args) {
        if (!(receiver instanceof PopupWindow)) {
            return;
        }
        View root = ViewLocator.findView(receiver);
        for (ViewEventListener listener : windowHooks.listeners) {
            listener.onEvent(new ViewTarget(receiver, null), root);
            if (Config.loopStop) {
                break;
            }
        }
    }
}
