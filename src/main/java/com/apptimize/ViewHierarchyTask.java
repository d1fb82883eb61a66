package com.apptimize;

import android.app.Activity;
import android.graphics.Bitmap;

import org.json.JSONArray;

class ViewHierarchyTask extends BaseTask {
    final Activity val$activity;
    final Listener listener;
    final Bitmap val$shotBitmap;
    final JSONArray val$viewHierarchy;

    ViewHierarchyTask(Listener listener, Activity activity, Bitmap bitmap, JSONArray viewHierarchy) {
        this.listener = listener;
        this.val$activity = activity;
        this.val$shotBitmap = bitmap;
        this.val$viewHierarchy = viewHierarchy;
    }

    @Override
    public void run() {
        Listener.access$300(this.listener, this.val$activity, this.val$shotBitmap, this.val$viewHierarchy, false);
    }
}
