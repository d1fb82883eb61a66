/*
 * Sends one screenshot frame for an activity through Listener.sendFrame, with a null view
 * hierarchy and true as the last flag. ViewHierarchyTask makes the same call with a hierarchy and
 * false.
 */
package com.apptimize;

import android.app.Activity;
import android.graphics.Bitmap;

class ScreenshotTask extends BaseTask {
    final Activity activity;
    final Listener listener;
    final Bitmap shotBitmap;

    ScreenshotTask(Listener listener, Activity activity, Bitmap bitmap) {
        this.listener = listener;
        this.activity = activity;
        this.shotBitmap = bitmap;
    }

    @Override
    public void run() {
        Listener.sendFrame(this.listener, this.activity, this.shotBitmap, null, true);
    }
}
