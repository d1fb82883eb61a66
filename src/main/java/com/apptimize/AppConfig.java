package com.apptimize;

import android.view.View;

/** What the view hooks need from the view-tracking context. */
public interface AppConfig {
    ViewCache getViewCache();

    ViewNode findNode(View view);

    TaskQueue getTaskQueue();
}
