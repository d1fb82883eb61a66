package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import com.apptimize.stubs.PeerStub;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** The activity callbacks Android sends reach the SDK's listeners through its own LifecycleTracker. */
@RunWith(RobolectricTestRunner.class)
public class LifecycleJobTest {

    static ViewTracker viewTracker(SdkCore core) {
        return ((SessionListener) core.getExperimentManager().messageHandler).outer;
    }

    @Test
    public void activityCallbacksReachTheSdksListeners() {
        SdkCore core = TestSdk.start(null);
        ViewTracker tracker = viewTracker(core);

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        // ActivityLifecycleAdapter: the resumed activity becomes the tracker's screen, its root node is built.
        assertSame(activity, tracker.getCurrentActivity());
        assertEquals(1, tracker.getAllNodes().size());
        assertEquals(1, tracker.getTreesJson(activity).length());

        // ActivityEventHandler got the start too, but the launch it reports is dropped by ConditionalLifecycle:
        // with the blank keys ProcessStateCache reads this device as listed, so the guard is set and the
        // realtime session never leaves its suspended state (its transport stays closed).
        assertTrue(Apptimize.logger.isEnabled());
        assertEquals(ConnectionState.c, core.getExperimentManager().transport.state);
    }

    @Test
    public void backgroundIsReported600msAfterTheLastActivityStops() throws Exception {
        try (PeerStub peer = PeerStub.start()) {
            SdkCore core = TestSdk.start(peer.url());
            WebSocketConnection transport = core.getExperimentManager().transport;
            Apptimize.logger.setEnabled(false); // a device that is not listed (what the blank keys hide)

            ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
            assertTrue("launch unsuspends the realtime session", peer.awaitConnection(10_000));
            TestSdk.await("connected", transport::isConnected);

            ActivityController<Activity> second = Robolectric.buildActivity(Activity.class).setup();
            first.pause().stop(); // another activity is still started: no background
            long stoppedAt = System.nanoTime();
            second.pause().stop();
            TestSdk.await("background closes the session", () -> !transport.isConnected());
            assertTrue(System.nanoTime() - stoppedAt >= 600_000_000L);
            assertEquals(1, peer.connectionCount());

            second.start().resume();
            TestSdk.await("foreground reconnects", () -> peer.connectionCount() == 2);
        }
    }

    @Test
    public void activityTasksRunOnlyWhileTheirActivityIsResumed() {
        SdkCore core = TestSdk.start(null);
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup().pause();
        // Nothing in the program queues an ActivityTask: the test puts one into the SDK's own queue.
        PendingActivityQueue pending = ReflectionHelpers.getField(viewTracker(core).eventBus, "pending");
        List<Activity> ran = new ArrayList<>();
        pending.enqueue(ran::add);

        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("no resumed activity", ran.isEmpty());

        controller.resume().pause(); // the ActivityAwaitTask posted on resume finds it paused
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ran.isEmpty());

        controller.resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ran.size());
        assertSame(controller.get(), ran.get(0));
    }
}
