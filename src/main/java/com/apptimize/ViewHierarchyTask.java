/*
 * Sends a frame pairing an activity's screenshot bitmap with its JSON view hierarchy through
 * Listener.sendFrame. It passes false as the last flag, where ScreenshotTask passes true and no
 * hierarchy.
 */
package com.apptimize;

import android.app.Activity;
import android.graphics.Bitmap;

import org.json.JSONArray;

class ViewHierarchyTask extends BaseTask {
    final Activity activity;
    final Listener listener;
    final Bitmap shotBitmap;
    final JSONArray viewHierarchy;

    ViewHierarchyTask(Listener listener, Activity activity, Bitmap bitmap, JSONArray viewHierarchy) {
        this.listener = listener;
        this.activity = activity;
        this.shotBitmap = bitmap;
        this.viewHierarchy = viewHierarchy;
    }

    @Override
    public void run() {
        Listener.sendFrame(this.listener, this.activity, this.shotBitmap, this.viewHierarchy, false);
    }
}
