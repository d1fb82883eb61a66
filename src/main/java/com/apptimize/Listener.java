/*
 * Runs live-preview capture. refresh or a command leads to an ActivityRecordTask, and
 * recordActivity draws the activity's decor view into a bitmap and schedules a screenshot or
 * hierarchy task. sendFrame hands the frame to a FrameSendTask, while buildFramePayload and send
 * shape and deliver the message. The recorded activity is held weakly, and frames of any other
 * activity are dropped.
 */
package com.apptimize;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.Base64;
import android.view.View;

import java.lang.ref.WeakReference;
import java.net.URI;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Live-preview session: sends screenshots, the view hierarchy and image requests to the peer.
public class Listener {
    static final String TAG = Listener.class.getSimpleName();

    private static final long REFRESH_DELAY_MS = 250L;
    private static final String KEY_FRAME = "frame";
    private static final String KEY_IMAGE = "image";
    private static final String KEY_RECT = "rect";
    private static final String KEY_SCALE = "scale";
    private static final String KEY_FULL = "full";
    private static final String KEY_NAME = "name";
    private static final String KEY_HIERARCHY = "hierarchy";

    private final ViewTracker tracker;
    private final RealtimeSession session;
    private final ConfigSource config;
    private final TaskQueue queue;
    /**
     * Starts empty, so sendFrame drops every frame until recordActivity has stored an activity.
     */
    private WeakReference<Activity> activity = new WeakReference<>(null);
    private volatile String name;

    int frameCount;
    ImageProcessor captureOptions = new ImageProcessor();
    /**
     * Built around a SchedulingTask for this listener; runAfter defers capture, by 250 ms for a
     * refresh and by 200 ms when the window is not laid out yet.
     */
    final Scheduler scheduler;

    public Listener(ViewTracker tracker, RealtimeSession session, ConfigSource config, TaskQueue queue) {
        this.tracker = tracker;
        this.session = session;
        this.config = config;
        this.queue = queue;
        this.scheduler = config.getTimerFactory().create(new SchedulingTask(this, queue));
    }

    // Sends a message to the preview peer.
    static void send(Listener listener, JSONObject message) {
        listener.session.send(message);
    }

    // Builds the frame message; null when neither pixels nor hierarchy changed.
    static JSONObject buildFramePayload(Listener listener, Bitmap bitmap, ImageProcessor processor, int frameNo, JSONArray hierarchy) throws ScreenshotException {
        if (bitmap == null || bitmap.isRecycled()) {
            throw new ScreenshotException("no frame to send");
        }
        ProcessResult result = processor.processCropped(bitmap);
        // With no changed pixels and no hierarchy there is nothing to send, so the caller gets
        // null instead of an empty frame.
        if (result == null && hierarchy == null) {
            return null;
        }
        try {
            JSONObject payload = new JSONObject();
            payload.put(KEY_FRAME, frameNo);
            if (listener.name != null) {
                payload.put(KEY_NAME, listener.name);
            }
            if (result != null) {
                payload.put(KEY_IMAGE, Base64.encodeToString(result.data.toByteArray(), Base64.NO_WRAP));
                JSONArray rect = new JSONArray();
                rect.put(result.rect.left).put(result.rect.top).put(result.rect.right).put(result.rect.bottom);
                payload.put(KEY_RECT, rect);
                // The scale also sizes the whole frame below: a 1080x1920 bitmap at 0.5 gives
                // 0,0,540,960, each side rounded by the +0.5, so a rect equal to that is sent as
                // full.
                payload.put(KEY_SCALE, result.scale);
                // processCropped flags no frame as whole: one whose rect covers the scaled frame is.
                payload.put(KEY_FULL, result.cropped || result.rect.equals(new Rect(0, 0,
                        (int) (bitmap.getWidth() * result.scale + 0.5), (int) (bitmap.getHeight() * result.scale + 0.5))));
            }
            if (hierarchy != null) {
                payload.put(KEY_HIERARCHY, hierarchy);
            }
            return payload;
        } catch (JSONException e) {
            // A JSON failure surfaces as a ScreenshotException, the same type as the
            // missing-bitmap case.
            throw new ScreenshotException(e.toString());
        }
    }

    // Sends a captured frame of the activity while it is still the recorded one.
    static void sendFrame(Listener listener, Activity activity, Bitmap bitmap, JSONArray hierarchy, boolean fullFrame) {
        // This is an identity check against the weak reference, so a frame of an activity that was
        // replaced or collected since capture is discarded.
        if (activity != listener.activity.get()) {
            return;
        }
        if (fullFrame) {
            listener.captureOptions = new ImageProcessor();
        }
        // Runs on the calling thread, not through the queue.
        new FrameSendTask(listener, bitmap, hierarchy).run();
    }

    // Runs on the UI thread: captures the current activity.
    void refresh() {
        if (!session.isReady()) {
            return;
        }
        Activity current = tracker.getCurrentActivity();
        if (current != null) {
            queue.enqueue(new ActivityRecordTask(this, current));
        }
    }

    public void recordActivity(Activity current) {
        // Stored before any early return, so sendFrame's identity check matches frames later
        // produced for this activity.
        activity = new WeakReference<>(current);
        View root = current.getWindow() == null ? null : current.getWindow().getDecorView();
        // A window with no decor view or with zero size cannot be drawn, and Bitmap.createBitmap
        // rejects zero sizes, so capture is retried 200 ms later.
        if (root == null || root.getWidth() <= 0 || root.getHeight() <= 0) {
            scheduler.runAfter(200L);
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        JSONArray hierarchy = tracker.getTreesJson(current);
        // An empty hierarchy schedules a ScreenshotTask with the bitmap alone; otherwise a
        // ViewHierarchyTask carries both.
        if (hierarchy.length() == 0) {
            queue.schedule(new ScreenshotTask(this, current, bitmap));
        } else {
            queue.schedule(new ViewHierarchyTask(this, current, bitmap, hierarchy));
        }
    }

    public void requestImage(URI uri) {
        queue.schedule(new PostUriTask(this, uri));
    }

    public void updateName(String name) {
        this.name = name;
    }

    public void scheduleRefresh() {
        scheduler.runAfter(REFRESH_DELAY_MS);
    }

    // A preview command: the next frame is sent whole.
    public void handleCommand(JSONObject command) {
        // The processor is replaced before ScheduleTask runs, so the capture that follows starts
        // from a fresh ImageProcessor.
        captureOptions = new ImageProcessor();
        new ScheduleTask(this, queue).run();
    }
}
