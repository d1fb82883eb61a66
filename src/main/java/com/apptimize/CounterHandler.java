/*
 * Method hook that stores a call's Integer second argument as the id of the receiving object in
 * ViewHookManager.viewIds, then passes that pair to the manager's listeners.
 */
package com.apptimize;

import java.lang.reflect.Method;

class CounterHandler extends MethodHook {
    final ViewHookManager viewHookManager;

    CounterHandler(ViewHookManager viewHookManager) {
        this.viewHookManager = viewHookManager;
    }

    @Override public void invoke(Method method, Object target, Object[] value, Object proxy) {
        if (proxy == null || value.length < 2 || value[1] == null || !(value[1] instanceof Integer)) {
            return;
        }
        viewHookManager.viewIds.put(proxy, (Integer) value[1]);
        for (ViewListener l : viewHookManager.listeners) {
            l.onViewId(proxy, (Integer) value[1]);
            // When loopStop is set, only the first listener is notified.
            if (Config.loopStop) {
                break;
            }
        }
    }
}
