package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.apptimize.stubs.BackendStub;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Results and stored events reach the back-end; the app GUID comes from the back-end. */
@RunWith(RobolectricTestRunner.class)
public class UploadJobTest {

    /** The upload as the running SDK starts it: the config answered can't be parsed with the blank keys, so nothing is posted. */
    @Test
    public void uploadStopsWithoutAConfigAndKeepsTheEvents() throws Exception {
        try (BackendStub stub = BackendStub.start()) {
            stub.setConfig("{\"\":4}", null); // ExperimentConfig:172/191 read one key "" as int and as array
            SdkCore core = TestSdk.start(stub.configUrl());
            ExperimentManager manager = core.getTestStore();
            assertNotNull(stub.awaitRequest(r -> r.method().equals("GET"), 5000));
            core.trackEvent("first");
            TestSdk.await("event stored", () -> stored(manager.eventSink, "first"));
            SessionTracker session = manager.featureService.sessionTracker;

            manager.upload();

            assertNull(manager.getState());
            assertTrue(posts(stub).isEmpty());
            assertTrue(stored(manager.eventSink, "first"));
            assertTrue(session.getSentStamp() < session.getResults().getStamp());
        }
    }

    /** Past the blank config key (a current state put in by hand): a failed post keeps the events; hasPendingEvents only reads. */
    @Test
    public void failedUploadKeepsTheEventsAndTheSessionUnsent() throws Exception {
        try (BackendStub stub = BackendStub.start()) {
            SdkCore core = TestSdk.start(stub.url() + "/offline"); // a URL the back-end answers 404
            ExperimentManager manager = core.getTestStore();
            EventQueue2 queue = manager.eventSink;
            SessionTracker session = manager.featureService.sessionTracker;
            giveState(manager);
            core.trackEvent("first");
            TestSdk.await("event stored", () -> stored(queue, "first"));

            manager.upload();
            assertTrue(carries(posts(stub).get(0), "first"));
            assertTrue(stored(queue, "first"));
            assertTrue(session.getSentStamp() < session.getResults().getStamp());
            int count = queue.countPendingEvents();
            assertEquals(Boolean.TRUE, pendingOnDispatcher(queue));
            assertEquals(Boolean.TRUE, pendingOnDispatcher(queue));
            assertTrue(queue.countPendingEvents() >= count);
            assertFalse(queue.hasPendingEvents()); // off the dispatcher thread it answers false
        }
    }

    /**
     * Past the blank config key: the upload that the scheduler starts after a track posts the results with the
     * stored and buffered events to the SDK's back-end URL, once, and marks the session sent.
     */
    @Test
    public void storedEventsReachTheBackendOnceWithTheResults() throws Exception {
        try (BackendStub stub = BackendStub.start()) {
            SdkCore core = TestSdk.start(stub.configUrl());
            ExperimentManager manager = core.getTestStore();
            EventQueue2 queue = manager.eventSink;
            SessionTracker session = manager.featureService.sessionTracker;
            giveState(manager);
            core.trackEvent("first"); // also schedules the upload (FeatureService.b, 10 s)
            TestSdk.await("event stored", () -> stored(queue, "first"));
            manager.recordEvent("bulk", new HashMap<>()); // buffered in memory until a periodic flush
            TestSdk.await("buffered record flushed", () -> stored(queue, "bulk"));

            assertNotNull(stub.awaitRequest(r -> !posts(stub).isEmpty(), 20_000)); // the scheduled upload
            TestSdk.await("posted event removed", () -> !stored(queue, "first")); // the back-end answered 2xx
            List<BackendStub.Request> sent = posts(stub);
            assertEquals(1, sent.size());
            assertEquals(BackendStub.CONFIG_PATH, sent.get(0).path());
            assertTrue(carries(sent.get(0), "first"));
            assertTrue(session.getSentStamp() >= new JSONObject(sent.get(0).bodyText()).getLong("stamp"));
            assertTrue(carries(sent.get(0), "bulk"));
            String saved = RuntimeEnvironment.getApplication().getSharedPreferences("SessionTracker", 0).getString("session", "");
            assertTrue(saved.contains("first")); // FeatureFlushTask saved the results before the upload

            manager.upload(); // the results again, without the event already sent
            assertEquals(2, posts(stub).size());
            assertFalse(carries(posts(stub).get(1), "first"));
        }
    }

    /** The GUID for an app id comes from the back-end and reaches the fetcher; a failed request leaves it unset. */
    @Test
    public void guidComesFromTheBackend() throws Exception {
        try (BackendStub stub = BackendStub.start()) {
            GuidFetcher fetcher = new GuidFetcher("app-1", new ApiClient(null, stub.guidUrl()));
            fetcher.fetch("known");

            BackendStub.Request request = stub.awaitRequest(r -> r.path().equals(BackendStub.GUID_PATH), 5000);
            JSONObject sent = new JSONObject(request.bodyText());
            assertEquals("app-1", sent.getString("appId"));
            assertEquals("known", sent.getString("guid"));
            TestSdk.await("guid", () -> fetcher.getGuid() != null);
            assertEquals(stub.guid("app-1"), fetcher.getGuid());

            GuidFetcher failing = new GuidFetcher("app-2", new ApiClient(null, stub.url() + "/missing"));
            failing.fetch(null);
            assertNotNull(stub.awaitRequest(r -> r.path().equals("/missing"), 5000));
            assertNull(failing.getGuid());
            assertNull(stub.guid("app-2"));
        }
    }

    private static List<BackendStub.Request> posts(BackendStub stub) {
        List<BackendStub.Request> posts = new ArrayList<>();
        for (BackendStub.Request r : stub.requests()) {
            if (r.method().equals("POST")) {
                posts.add(r);
            }
        }
        return posts;
    }

    private static boolean carries(BackendStub.Request post, String name) {
        try {
            JSONArray events = new JSONObject(post.bodyText()).getJSONArray("events");
            for (int i = 0; i < events.length(); i++) {
                if (name.equals(events.getJSONObject(i).optString("name"))) {
                    return true;
                }
            }
            return false;
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    private static boolean stored(EventQueue2 queue, String name) {
        EventTable table = queue.storage.openDao().openTable();
        try {
            for (JSONObject entry : table.getEntries()) {
                if (name.equals(entry.optString("name"))) {
                    return true;
                }
            }
            return false;
        } finally {
            table.flush();
        }
    }

    /** hasPendingEvents as the code means it to run: on the dispatcher thread. */
    private static Boolean pendingOnDispatcher(EventQueue2 queue) throws InterruptedException {
        AtomicReference<Boolean> result = new AtomicReference<>();
        queue.settings.getDispatcher().post(() -> result.set(queue.hasPendingEvents()));
        TestSdk.await("hasPendingEvents", () -> result.get() != null);
        return result.get();
    }

    /** The state a parsed config would give (the blank keys stop the parse): one target, so upload posts. */
    private static void giveState(ExperimentManager manager) throws Exception {
        ExperimentSpec spec = new ExperimentSpec() {
            @Override
            protected JSONObject toJson() {
                return new JSONObject();
            }

            @Override
            public List<ConfigGroup> getTargets() {
                return Collections.singletonList(new ConfigGroup(new ArrayList<>(), new ArrayList<>()));
            }

            @Override
            public int getPriority() {
                return 0;
            }

            @Override
            public List<String> getTags() {
                return Collections.emptyList();
            }
        };
        Field store = ExperimentManager.class.getDeclaredField("store");
        store.setAccessible(true);
        ((ConfigLoader) store.get(manager)).experiments = new ConfigEvent("s", null, null, null, null, spec, null, null, false);
    }
}
