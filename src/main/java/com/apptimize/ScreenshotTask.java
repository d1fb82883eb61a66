package com.apptimize;

import android.app.Activity;
import android.graphics.Bitmap;

class ScreenshotTask extends BaseTask {
    final Activity val$activity;
    final Listener listener;
    final Bitmap shotBitmap;

    ScreenshotTask(Listener listener, Activity activity, Bitmap bitmap) {
        this.listener = listener;
        this.val$activity = activity;
        this.shotBitmap = bitmap;
    }

    @Override
    public void run() {
        Listener.access$300(this.listener, this.val$activity, this.shotBitmap, null, true);
    }
}
