/*
 * Turns a screenshot and a view hierarchy into a frame payload and sends it through its listener,
 * numbering frames from the listener's count.
 */
package com.apptimize;

import android.graphics.Bitmap;

import org.json.JSONArray;
import org.json.JSONObject;

class FrameSendTask extends BaseTask {
    final Listener listener;
    final Bitmap shotBitmap;
    final JSONArray viewHierarchy;

    FrameSendTask(final Listener aListener, Bitmap aShotBitmap, JSONArray aViewHierarchy) {
        listener = aListener;
        shotBitmap = aShotBitmap;
        viewHierarchy = aViewHierarchy;
    }

    @Override
    public void run() {
        try {
            // The count is advanced only after a send, so a null payload or a screenshot failure
            // leaves it unchanged. For example, at count 4 this frame is numbered 5, and the count
            // becomes 5 only once the frame is sent.
            final int frameNo = listener.frameCount + 1;
            final JSONObject payload = Listener.buildFramePayload(listener, shotBitmap, listener.captureOptions, frameNo, viewHierarchy);

            if (payload == null) {
                return;
            }

            Listener.send(listener, payload);
            listener.frameCount = frameNo;

        } catch (ScreenshotException e) {
            // A failed screenshot asks the listener's scheduler to run again after 200 ms instead
            // of sending a frame.
            listener.scheduler.runAfter(200L);
        }
    }
}
