/*
 * Drives an SdkCore started by TestSdk.start through the calls a host app makes: running
 * code-block variants, reading variables, recording events and metrics, scoped values, user ids,
 * processed listeners, session info and shutdown. Stored records are read back from the test
 * store's event table through rows and awaitRow, and listener notices are captured by Told. Work
 * posted to the main thread runs only when a test idles Robolectric's main looper. Each test
 * starts its own core, and some start a second one to see what a restart reads back from
 * preferences.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The calls a host app makes on the SdkCore that the facade's setup returns.
 * With the blank string tables no config can be parsed (ExperimentConfig.fromJson2 and
 * DefaultExperimentSpec read an int and an array under the same key ""), so no state with
 * test values exists: the jobs that need one are checked on the path the code then takes.
 */
@RunWith(RobolectricTestRunner.class)
public class HostCallsTest {

    /**
     * Variant code blocks for runTest: every run appends to the shared ran list, so one instance
     * used across several calls records the order in which blocks actually executed.
     */
    public static class Checkout extends ApptimizeTest {
        final List<String> ran = new ArrayList<>();

        @Override
        public void baseline() {
            ran.add("baseline");
        }

        public void variant1() {
            ran.add("variant1");
        }

        public void fails() {
            throw new IllegalStateException("variant failed");
        }

        /**
         * The first test's expected list shows that running this name appends baseline, not
         * declaresChecked.
         */
        public void declaresChecked() throws java.io.IOException {
            ran.add("declaresChecked");
        }
    }

    /** Records what the experiment manager tells its event listeners. */
    private static final class Told implements EventListener {
        /**
         * Copy-on-write lets a test iterate the list while onEvent may still be adding to it from
         * another thread.
         */
        final List<String> events = new CopyOnWriteArrayList<>();

        @Override
        public void onEvent(String name, EventKind type, Map<String, Object> data) {
            // Data is rendered by Map.toString, so a signup with plan pro is recorded as
            // "signup/c/{plan=pro}".
            events.add(name + "/" + type + "/" + data);
        }

        @Override
        public void onTimestamp(long timestamp) {
        }
    }

    /**
     * Filters every stored entry by its "name" field; optString gives "" for a row without one, so
     * such rows never match a non-empty name.
     */
    private static List<JSONObject> rows(SdkCore core, String name) {
        EventTable table = core.getTestStore().eventSink.storage.openDao().openTable();
        try {
            List<JSONObject> found = new ArrayList<>();
            for (JSONObject row : table.getEntries()) {
                if (name.equals(row.optString("name"))) {
                    found.add(row);
                }
            }
            return found;
        } finally {
            // The finally block flushes the table even when reading the entries throws.
            table.flush();
        }
    }

    /**
     * The polling lambda keeps no result, so the table is read once more to return the first
     * matching row.
     */
    private static JSONObject awaitRow(SdkCore core, String name) throws InterruptedException {
        TestSdk.await("stored record " + name, () -> !rows(core, name).isEmpty());
        return rows(core, name).get(0);
    }

    @Test
    public void codeBlockTestRunsTheNamedVariantOrBaseline() {
        SdkCore core = TestSdk.start(null);
        Checkout test = new Checkout();

        // runTest returns null when the chosen block completes, and baseline runs for a name with
        // no matching method.
        assertNull(core.runTest(test, "checkout", "variant1"));
        assertNull(core.runTest(test, "checkout", "missing"));
        assertNull(core.runTest(test, "checkout", "declaresChecked"));
        // A RuntimeException from the variant is returned, not thrown, and adds nothing to ran.
        RuntimeException thrown = core.runTest(test, "checkout", "fails");
        assertEquals("variant failed", thrown.getMessage());
        // No stored or fetched config: runTestAction finds no entry and runs baseline.
        assertNull(core.runTestAction("checkout", test));

        // variant1 runs once, and baseline three times: for "missing", for "declaresChecked" and
        // for runTestAction.
        assertEquals(Arrays.asList("variant1", "baseline", "baseline", "baseline"), test.ran);
        assertTrue(core.getTestInfos().isEmpty());
    }

    @Test
    public void variableReadsItsDefaultWithoutATestValue() {
        SdkCore core = TestSdk.start(null);

        // The last constructor argument is the default that is returned when no test value
        // applies.
        assertEquals("blue", core.getVariableValue(new ApptimizeVar<>("color", "string", null, null, "blue")));
        assertEquals(Integer.valueOf(3), core.getVariableValue(new ApptimizeVar<>("count", "int", null, null, 3)));
        assertTrue(core.getTestInfos().isEmpty());
    }

    @Test
    public void eventsAndMetricsAreStoredAndListenersTold() throws Exception {
        SdkCore core = TestSdk.start(null);
        Told told = new Told();
        core.getTestStore().addExperimentListener(told);
        Map<String, Object> props = new HashMap<>();
        props.put("plan", "pro");

        core.recordEvent("signup", EventKind.c, props);
        props.put("plan", "changed"); // the SDK keeps its own copy
        core.recordMetric("cart", 2.5);
        core.incrementMetric("clicks", 1);
        core.trackEvent("opened");

        // The metric value's key comes from the blank table: "".
        List<String> mine = new ArrayList<>();
        for (String event : told.events) {
            // Keeps only this test's names, so any other notices the manager sends are ignored.
            if (event.matches("(signup|cart|clicks|opened)/.*")) {
                mine.add(event);
            }
        }
        // The list is read right after the calls with no wait, so the test relies on each listener
        // being told before the record call returns.
        assertEquals(Arrays.asList("signup/c/{plan=pro}", "cart/b/{=2.5}", "clicks/b/{=1.0}", "opened/b/{}"), mine);
        JSONObject signup = awaitRow(core, "signup");
        assertEquals("c", signup.getString("event"));
        assertEquals("pro", signup.getJSONObject("metadata").getString("plan"));
        assertEquals(2.5, awaitRow(core, "cart").getJSONObject("metadata").getDouble(""), 0);
        assertEquals(1.0, awaitRow(core, "clicks").getJSONObject("metadata").getDouble(""), 0);
        assertEquals("b", awaitRow(core, "opened").getString("event"));

        // Checked last, because a null name throws out of recordEvent instead of being stored.
        assertThrows(NullPointerException.class, () -> core.recordEvent(null, EventKind.b, props));
    }

    @Test
    public void bufferedRecordsReachTheDatabaseOnce() throws Exception {
        // The log is cleared first, so the EventTracker check below sees only warnings raised
        // during this test.
        ShadowLog.clear();
        // Taken before start, so the sleep below ends at least 2.5 s after start, past the queue's
        // 2 s timer: if setup took 800 ms, it sleeps 1700 ms.
        long started = System.currentTimeMillis();
        SdkCore core = TestSdk.start(null);
        ExperimentManager manager = core.getTestStore();

        // Bulk records wait in EventQueue until its 2 s timer (or the writer's sync) writes them.
        manager.recordEvent("bulk", Collections.<String, Object>singletonMap("k", "v"));
        assertEquals("v", awaitRow(core, "bulk").getJSONObject("params").getString("k"));
        // A flush after the row is stored must not write it a second time, as the count of 1
        // shows.
        manager.eventSink.flush();
        assertEquals(1, rows(core, "bulk").size());
        // The writer and the timer ran on the thread that EventQueue's assertions name: no warning.
        Thread.sleep(Math.max(0, started + 2500 - System.currentTimeMillis()));
        assertTrue(ShadowLog.getLogsForTag("EventTracker").isEmpty());

        // drainTo hands the buffered records over once: not again, and not to the database.
        EventQueue queue = manager.eventSink.dbLock;
        List<Debug> drained = new ArrayList<>();
        // Captures whatever drainTo hands over; its other operations do nothing, so nothing
        // drained can reach the database.
        EventSink sink = new EventSink() {
            @Override public void send(List<Debug> events) { drained.addAll(events); }
            @Override public void flush() { }
            @Override public void close() { }
            @Override public void put(String key, String value) { }
            @Override public void remove(String key) { }
            @Override public void commit() { }
        };
        String name = null;
        // The writer or the timer may store a record before the loop drains it, so up to five
        // fresh names are tried until one is caught in the queue.
        for (int attempt = 0; drained.isEmpty() && attempt < 5; attempt++) {
            name = "drained" + attempt;
            manager.recordEvent(name, Collections.<String, Object>emptyMap());
            long end = System.currentTimeMillis() + 5000;
            // Ends when the record was drained, was stored, or 5 s passed.
            while (drained.isEmpty() && rows(core, name).isEmpty() && System.currentTimeMillis() < end) {
                synchronized (queue) { // the timer's flush waits meanwhile
                    if (queue.size() > 0) {
                        queue.drainTo(sink);
                        // The second drainTo right after the first must hand over nothing, which
                        // the size of 1 below proves.
                        queue.drainTo(sink);
                    }
                }
                Thread.sleep(2);
            }
        }
        assertEquals(1, drained.size());
        manager.eventSink.flush();
        // The drained record never reaches the table, even after a flush.
        assertTrue(rows(core, name).isEmpty());
    }

    @Test
    public void scopedValuesAreKeptPerScopeAndCleared() {
        SdkCore core = TestSdk.start(null);

        // The overrides land in the DEFAULT scope, as the last assertion shows.
        core.applyOverrides(Collections.<String, Object>singletonMap("plan", "pro"));
        core.setScopedValue(ConfigScope.a, "plan", "free");
        Map<String, Object> values = new HashMap<>();
        values.put("age", 30);
        values.put("city", "Oslo");
        core.setScopedValues(ConfigScope.a, values);
        core.setScopedValue(ConfigScope.a, "city", null); // null removes the key

        // getValue returns the override, not scope a's "free".
        assertEquals("pro", core.getValue("plan"));
        assertEquals("free", core.getScopedValue(ConfigScope.a, "plan"));
        Map<String, Object> expected = new HashMap<>();
        expected.put("plan", "free");
        expected.put("age", 30);
        // city was removed by the null, and age and plan remain.
        assertEquals(expected, core.getScopeValues(ConfigScope.a));

        core.clearScope(ConfigScope.a);
        assertTrue(core.getScopeValues(ConfigScope.a).isEmpty());
        // Clearing scope a leaves DEFAULT untouched.
        assertEquals(Collections.singletonMap("plan", "pro"), core.getScopeValues(ConfigScope.DEFAULT));
    }

    @Test
    public void changingTheUserIdSavesItClearsPerUserScopesAndLabelsRecords() throws Exception {
        SdkCore core = TestSdk.start(null);
        AtomicInteger enrollmentCalls = new AtomicInteger();
        // Counts both callbacks; the count is expected to stay at 0.
        core.addEnrollmentListener(new Apptimize.OnTestEnrollmentChangedListener() {
            @Override public void onEnrolledInTest(ApptimizeTestInfo info) { enrollmentCalls.incrementAndGet(); }
            @Override public void onUnenrolledInTest(ApptimizeTestInfo info, Apptimize.UnenrollmentReason reason) {
                enrollmentCalls.incrementAndGet();
            }
        });
        // Every scope gets key k set to its own name, so the loop below can tell which scopes the
        // id change cleared.
        for (ConfigScope scope : ConfigScope.values()) {
            core.setScopedValue(scope, "k", scope.name());
        }
        // Read before the id is set; it is checked below not to hold the id.
        Map<String, ?> prefs = PreferenceProvider.getInstance().getPrefsForReading(RuntimeEnvironment.getApplication()).getAll();

        core.setUserIdentifier("user-1");

        assertTrue(PreferenceProvider.getInstance().getPrefsForReading(RuntimeEnvironment.getApplication())
                .getAll().containsValue("user-1"));
        assertFalse(prefs.containsValue("user-1"));
        for (ConfigScope scope : ConfigScope.values()) {
            // These five scopes are cleared by a new id, and every other scope keeps its value;
            // the scope name is the failure message.
            boolean perUser = Arrays.asList(ConfigScope.d, ConfigScope.j, ConfigScope.f, ConfigScope.h, ConfigScope.i)
                    .contains(scope);
            assertEquals(scope.name(), perUser ? null : scope.name(), core.getScopedValue(scope, "k"));
        }
        core.recordEvent("labelled", EventKind.b, new HashMap<String, Object>());
        assertEquals("user-1", awaitRow(core, "labelled").getString("userId"));
        // A restart reads the saved id back: it labels the new run's records too.
        SdkCore restarted = TestSdk.start(null);
        assertEquals("user-1", restarted.getTestStore().getUserId());
        restarted.recordEvent("after restart", EventKind.b, new HashMap<String, Object>());
        assertEquals("user-1", awaitRow(restarted, "after restart").getString("userId"));

        core.setScopedValue(ConfigScope.d, "k", "again");
        // Scope d is one of the cleared scopes, so "again" surviving shows that repeating the
        // current id clears nothing.
        core.setUserIdentifier("user-1"); // same id: nothing cleared
        assertEquals("again", core.getValue("k"));
        // A null id clears scope d again and removes the saved id, so a fresh start reads null.
        core.setUserIdentifier(null);
        assertNull(core.getValue("k"));
        assertFalse(PreferenceProvider.getInstance().getPrefsForReading(RuntimeEnvironment.getApplication())
                .getAll().containsValue("user-1"));
        assertNull(TestSdk.start(null).getTestStore().getUserId());

        // No state: no current test to report unenrolled.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, enrollmentCalls.get());
    }

    @Test
    public void processedListenersRunOnTheMainThreadUntilRemoved() throws Exception {
        SdkCore core = TestSdk.start(null);
        ExperimentManager manager = core.getTestStore();
        List<Thread> keptRuns = new CopyOnWriteArrayList<>();
        AtomicInteger droppedRuns = new AtomicInteger();
        Apptimize.OnExperimentsProcessedListener kept = () -> keptRuns.add(Thread.currentThread());
        Apptimize.OnExperimentsProcessedListener dropped = droppedRuns::incrementAndGet;
        core.addExperimentsProcessedListener(kept);
        core.addExperimentsProcessedListener(dropped);

        // reloadState, which ends with this notice, never runs without a state: raised here.
        manager.notifyExperimentsProcessed();
        // Listeners are posted, not called: nothing ran before the main looper is idled.
        assertTrue(keptRuns.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one run, on the main looper's thread.
        assertEquals(Collections.singletonList(Looper.getMainLooper().getThread()), keptRuns);
        assertEquals(1, droppedRuns.get());

        // Diagnostics logging is on (blank pref keys): ListenerRemovalTask once returned early then.
        assertTrue(Apptimize.logger.isEnabled());
        // Removal may take effect later, so the await keeps notifying and idling until a round
        // leaves the dropped count unchanged.
        Apptimize.removeOnExperimentsProcessedListener(dropped);
        TestSdk.await("listener removed", () -> {
            int before = droppedRuns.get();
            manager.notifyExperimentsProcessed();
            shadowOf(Looper.getMainLooper()).idle();
            return droppedRuns.get() == before;
        });
        // The kept listener still runs on each later round.
        assertTrue(keptRuns.size() > 1);
    }

    @Test
    public void testInfoWithoutAConfig() {
        SdkCore core = TestSdk.start(null);

        assertTrue(core.getTestInfos().isEmpty());
        assertTrue(core.getEnrollments().isEmpty());
        // The enrollments map rejects writes.
        assertThrows(UnsupportedOperationException.class, () -> core.getEnrollments().put(1L, null));
        String session = core.getSessionId();
        // The session id is 36 characters, stays the same within one core and differs for each new
        // start.
        assertEquals(36, session.length());
        assertEquals(session, core.getSessionId());
        assertNotEquals(session, TestSdk.start(null).getSessionId());
        // Started with a null config URL, the core reports none.
        assertNull(core.getConfigUrl());
    }

    @Test
    public void shutdownStopsThePipelineAndLaterCallsDoNothing() throws Exception {
        SdkCore core = TestSdk.start(null);
        ExperimentManager manager = core.getTestStore();
        Told told = new Told();
        manager.addExperimentListener(told);
        core.recordEvent("before", EventKind.b, new HashMap<String, Object>());
        // A stored row shows the pipeline is running before shutdown starts.
        awaitRow(core, "before");

        // Still buffered in the queue when shutdown begins.
        manager.recordEvent("buffered", new HashMap<String, Object>());
        core.trackEvent(null); // a metric without a name: kept, and the session is still saved
        manager.shutdown();

        assertTrue(manager.eventSink.strategy.isStopped());
        // The private closed flag is read through reflection.
        java.lang.reflect.Field closed = FeatureService.class.getDeclaredField("closed");
        closed.setAccessible(true);
        assertTrue(closed.getBoolean(manager.featureService));
        // The nameless metric is saved in the session text under the key null with a count of 1.
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("SessionTracker", 0)
                .getString("session", "").contains("\"null\":1"));
        // The queue's 2 s timer ends with the writer; what it buffered is written once more.
        java.lang.reflect.Field timer = EventQueue.class.getDeclaredField("flushTask");
        timer.setAccessible(true);
        // The queue's private flushTask future is read through reflection.
        assertTrue(((java.util.concurrent.Future<?>) timer.get(manager.eventSink.dbLock)).isCancelled());
        awaitRow(core, "buffered");
        // From here every call is ignored: no notices, no scoped value kept, the variable keeps
        // its default and no "after" row is stored.
        int toldBefore = told.events.size();
        core.recordEvent("after", EventKind.b, new HashMap<String, Object>());
        core.trackEvent("after");
        core.recordMetric("after", 1);
        core.incrementMetric("after", 1);
        manager.recordEvent("after", new HashMap<String, Object>());
        core.setScopedValue(ConfigScope.a, "k", "v");
        assertEquals(toldBefore, told.events.size());
        assertNull(core.getScopedValue(ConfigScope.a, "k"));
        assertEquals("blue", core.getVariableValue(new ApptimizeVar<>("color", "string", null, null, "blue")));
        assertTrue(rows(core, "after").isEmpty());
    }
}
