package com.apptimize;

import android.app.Activity;

/** Listener of app launch, foreground and background transitions. */
public interface LifecycleListener {
    void onLaunch(Activity activity);

    void onForeground(Activity activity);

    void onBackground();
}
