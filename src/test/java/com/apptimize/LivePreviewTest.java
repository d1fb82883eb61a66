package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;
import android.view.View;
import android.widget.FrameLayout;
import com.apptimize.stubs.PeerStub;
import java.util.Collections;
import java.util.function.Predicate;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** The live-preview session over the SDK's own WebSocket client, against PeerStub. */
@RunWith(RobolectricTestRunner.class)
public class LivePreviewTest {
    private static final long WAIT_MS = 10_000;

    /** The app's first activity comes to the foreground: the session connects to the peer. */
    private static ActivityController<Activity> foreground(RealtimeSession session, PeerStub peer) throws Exception {
        // The blank keys make the seen, blocked and listed device sets one set (ProcessStateCache.java:105-109,
        // recordSeen :293-295): the guard is on and ConditionalLifecycle would skip every lifecycle call.
        assertTrue(Apptimize.logger.isEnabled());
        Apptimize.logger.setEnabled(false);
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        assertTrue(peer.awaitConnection(WAIT_MS)); // DispatcherCallback.onLaunch -> setSuspended(false) -> connect
        TestSdk.await("connected", session::isReady);
        return controller;
    }

    private static boolean awaitConnections(PeerStub peer, int count, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (peer.connectionCount() < count && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return peer.connectionCount() >= count;
    }

    @Test
    public void foregroundConnectsEventsGoOutDropReconnectsBackgroundAndOptOutClose() throws Exception {
        try (PeerStub peer = PeerStub.start()) {
            SdkCore core = TestSdk.start(peer.url());
            RealtimeSession session = core.getExperimentManager();
            ActivityController<Activity> activity = foreground(session, peer);
            assertEquals("/", peer.paths().get(0));

            // An event goes out at once, enveloped; every key is the blank "" (RealtimeSession.java:323-324, 370-373).
            core.trackEvent("clicked");
            awaitMessage(peer, "{\"\":{\"\":{}}}"::equals);

            // A dropped socket reconnects after 3000 ms.
            long dropped = System.currentTimeMillis();
            peer.dropClients();
            assertTrue(awaitConnections(peer, 2, WAIT_MS));
            assertTrue(System.currentTimeMillis() - dropped >= 3000);
            TestSdk.await("reconnected", session::isReady);

            // 600 ms after the last stop the app is in the background: the session suspends and closes.
            activity.pause().stop();
            TestSdk.await("suspended", () -> session.transport.state == ConnectionState.c);
            activity.start().resume();
            assertTrue(awaitConnections(peer, 3, WAIT_MS));

            session.setOptedOut(true);
            assertEquals(ConnectionState.c, session.transport.state);
            session.setOptedOut(false);
            assertTrue(awaitConnections(peer, 4, WAIT_MS));
        }
    }

    @Test
    public void controlMessagesSuspendResumeAndStopTheSession() throws Exception {
        try (PeerStub peer = PeerStub.start()) {
            SdkCore core = TestSdk.start(peer.url());
            RealtimeSession session = core.getExperimentManager();
            MessageHandler handler = new MessageHandler(session.callbacks, null, session);
            Handler control = new StateHandler(handler, Looper.getMainLooper());

            control.sendMessage(Message.obtain(null, 1)); // start: flush() does nothing while suspended
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(ConnectionState.c, session.transport.state);
            control.sendMessage(Message.obtain(null, 4, 0, 0)); // resume
            assertTrue(awaitConnections(peer, 1, WAIT_MS));
            TestSdk.await("connected", session::isReady);

            // A text result of another process is queued until the peer's "started", which no message can be:
            // every message takes the first branch (RealtimeSession.java:209, all types blank).
            Message result = Message.obtain(null, MessageHandler.RESULT);
            result.getData().putString(MessageHandler.KEY_TEXT, "from another process");
            new ControlHandler(handler, Looper.getMainLooper()).sendMessage(result);
            shadowOf(Looper.getMainLooper()).idle();
            core.trackEvent("after");
            awaitMessage(peer, "{\"\":{\"\":{}}}"::equals);
            assertFalse(peer.received().toString().contains("from another process"));

            control.sendMessage(Message.obtain(null, 4, 1, 0)); // pause
            TestSdk.await("suspended", () -> !session.isReady());
            control.sendMessage(Message.obtain(null, 4, 0, 0));
            assertTrue(awaitConnections(peer, 2, WAIT_MS));
            TestSdk.await("resumed", session::isReady);

            control.sendMessage(Message.obtain(null, 2)); // stop: closed for good
            control.sendMessage(Message.obtain(null, 4, 0, 0));
            control.sendMessage(Message.obtain(null, 42)); // unknown: Handler's default
            TestSdk.await("stopped", () -> !session.isReady());
            assertFalse(awaitConnections(peer, 3, 3500));
        }
    }

    @Test
    public void everyPeerMessageRevertsConfigAndEndsOnTheBlankBridge() throws Exception {
        try (PeerStub peer = PeerStub.start()) {
            ShadowLog.clear();
            SdkCore core = TestSdk.start(peer.url());
            RealtimeSession session = core.getExperimentManager();
            foreground(session, peer);
            int before = peer.connectionCount();

            // Any message without a non-blank "" value is the refresh branch (RealtimeSession.java:201-213):
            // EM.sync -> CSM.revert, whose bridge the blank reflective names left null (ConfigSyncManager.java:70-72):
            // the NPE at ConfigSyncManager.java:228 ends the reader, and the connection comes back after 3 s.
            peer.send("{}");
            assertTrue(awaitConnections(peer, before + 1, WAIT_MS));
            boolean npe = false;
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("WebSocketConnection")) {
                npe |= item.throwable instanceof NullPointerException
                        && item.throwable.getStackTrace()[0].getMethodName().equals("revert");
            }
            assertTrue(npe);

            // A non-blank type matches no branch: logged and disconnected (RealtimeSession.java:310-312).
            TestSdk.await("reconnected", session::isReady);
            peer.send("{\"\":\"test\"}");
            assertTrue(awaitConnections(peer, before + 2, WAIT_MS));
            boolean logged = false;
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("RealtimeSession")) {
                logged |= item.msg.contains("{\"\":\"test\"}");
            }
            assertTrue(logged);
        }
    }

    @Test
    public void overridesRefreshSendsViewTreeAndScreenshotCroppedToTheChange() throws Exception {
        try (PeerStub peer = PeerStub.start()) {
            SdkCore core = TestSdk.start(peer.url());
            RealtimeSession session = core.getExperimentManager();
            ActivityController<Activity> controller = foreground(session, peer);
            Activity activity = controller.get();
            View box = new View(activity);
            box.setBackgroundColor(Color.RED);
            FrameLayout content = new FrameLayout(activity);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(120, 80);
            params.setMargins(60, 60, 0, 0); // away from the corner: the crop must follow the view
            content.addView(box, params);
            activity.setContentView(content);
            TestSdk.await("layout", () -> box.getWidth() == 120);

            JSONObject first = refreshUntilFrame(core, peer, 0, true);
            View root = activity.getWindow().getDecorView();
            double scale = 700.0 / Math.max(root.getWidth(), root.getHeight());
            assertEquals(scale, first.getDouble("scale"), 1e-9);
            byte[] jpeg = Base64.decode(first.getString("image"), Base64.DEFAULT);
            Bitmap shot = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
            assertEquals(700, Math.max(shot.getWidth(), shot.getHeight()));
            JSONArray rect = first.getJSONArray("rect");
            assertEquals("[0,0," + shot.getWidth() + "," + shot.getHeight() + "]", rect.toString());
            assertTrue(first.getBoolean("full"));
            // The tree: the activity's root only; its node keeps just the last value put under "" (its properties),
            // so children and geometry are gone (ViewNodeImpl.java:224-225).
            JSONArray tree = first.getJSONArray("hierarchy");
            assertEquals(1, tree.length());
            assertEquals(1, tree.getJSONObject(0).length());
            assertTrue(tree.getJSONObject(0).get("") instanceof JSONArray);

            // Nothing changed: the frame carries the tree, no image.
            JSONObject same = refreshUntilFrame(core, peer, first.getInt("frame"), false);
            assertFalse(same.has("image"));

            // One box changed: the image is cropped to it.
            box.setBackgroundColor(Color.BLUE);
            shadowOf(Looper.getMainLooper()).idle();
            JSONObject changed = refreshUntilFrame(core, peer, same.getInt("frame"), true);
            int[] at = new int[2];
            box.getLocationInWindow(at);
            JSONArray crop = changed.getJSONArray("rect");
            assertFalse(changed.getBoolean("full"));
            // The rect covers the view's scaled bounds (a pixel of blur aside), and not much more.
            assertTrue(crop.getInt(0) <= at[0] * scale && crop.getInt(1) <= at[1] * scale);
            assertTrue(crop.getInt(2) >= (at[0] + 120) * scale - 1 && crop.getInt(3) >= (at[1] + 80) * scale - 1);
            assertTrue(crop.getInt(2) - crop.getInt(0) <= 120 * scale + 4);
            assertTrue(crop.getInt(3) - crop.getInt(1) <= 80 * scale + 4);
        }
    }

    /** Refreshes through SdkCore (-> rtSession.refresh()) until the peer got a frame above after, with or without an image. */
    private static JSONObject refreshUntilFrame(SdkCore core, PeerStub peer, int after, boolean image) throws Exception {
        for (int round = 0; round < 20; round++) {
            core.applyOverrides(Collections.<String, Object>emptyMap());
            long end = System.currentTimeMillis() + 1000;
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                for (String message : peer.received()) {
                    JSONObject payload = payload(message);
                    if (payload != null && payload.optInt("frame") > after && payload.has("image") == image) {
                        return payload;
                    }
                }
                Thread.sleep(20);
            }
        }
        throw new AssertionError("no frame after " + after);
    }

    /** The first message the peer got that matches, running the main looper meanwhile. */
    private static String awaitMessage(PeerStub peer, Predicate<String> match) throws InterruptedException {
        String[] found = new String[1];
        TestSdk.await("a message", () -> {
            for (String message : peer.received()) {
                if (match.test(message)) {
                    found[0] = message;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    private static JSONObject payload(String text) {
        try {
            return new JSONObject(text).optJSONObject("");
        } catch (JSONException e) {
            return null;
        }
    }
}
