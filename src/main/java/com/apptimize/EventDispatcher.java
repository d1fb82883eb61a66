/*
 * Wraps each event in a LifecycleEventTask and runs it on the main thread. When the caller is
 * already there it runs before dispatch returns; otherwise it is posted to a main-looper Handler.
 */
package com.apptimize;

import android.os.Handler;
import android.os.Looper;

/**
 * Delivers hook-captured lifecycle events on the main thread.
 */
class EventDispatcher {
    final ClassLoader loader;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    EventDispatcher(ClassLoader loader) {
        this.loader = loader;
    }

    void dispatch(LifecycleEvent event) {
        LifecycleEventTask task = new LifecycleEventTask(event);
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            mainHandler.post(task);
        }
    }
}
