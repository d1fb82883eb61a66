package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;
import com.apptimize.stubs.PeerStub;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * State kept across starts and processes. Runs only inside Robolectric's sandbox: with the blank
 * file-name prefixes ProcessStateCache reads and deletes every file in the app's files directory.
 */
@RunWith(RobolectricTestRunner.class)
public class SharedStateTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** The crash guard runs at start through FlagFileTask and the preferences. */
    @Test
    public void startFlagsTheDeviceAndClearsTheFilesDir() throws Exception {
        File appFile = new File(app.getFilesDir(), "app.txt");
        assertTrue(appFile.createNewFile());

        SdkCore core = TestSdk.start(null);

        // Both marker names are "" (the files dir itself): the two entries carry one mtime, so the
        // "crash within 60 s of start" rule flags the device, and all pref lists share the key "".
        ProcessStateCache guard = Apptimize.logger;
        assertTrue(guard.isEnabled());
        assertFalse(guard.isAllowed());
        assertEquals(new JSONArray().put(Bootstrapper.getDeviceId()).toString(), prefs(""));
        // processStoredFiles (SdkCore.initialize) read and deleted every file of the files dir.
        assertFalse(appFile.exists());
        assertTrue(app.getFilesDir().isDirectory());
        // Flagged: ConditionalLifecycle skips the launch, so the live session stays suspended.
        Robolectric.buildActivity(Activity.class).setup();
        idle();
        assertEquals(true, field(core.getExperimentManager(), "suspended"));

        // Next start with an empty files dir: FlagFileTask deletes it and leaves an empty file in its place.
        TestSdk.start(null);
        assertTrue(app.getFilesDir().isFile());
    }

    /** Server device lists, the diagnostics switch, the prefixed log, the pending reports. */
    @Test
    public void deviceListsSwitchAndReports() throws Exception {
        SdkCore core = TestSdk.start(null);
        ProcessStateCache guard = Apptimize.logger;
        String device = Bootstrapper.getDeviceId();

        // The switch off lets the lifecycle through ConditionalLifecycle: the launch resumes the live session.
        guard.setEnabled(false);
        Robolectric.buildActivity(Activity.class).setup();
        idle();
        assertEquals(false, field(core.getExperimentManager(), "suspended"));
        assertFalse(guard.log(ApptimizeOptions.LogLevel.WARNING, "T", "m"));
        guard.applyServerConfig(new JSONObject().put("", new JSONArray().put("other")));
        assertFalse(guard.isEnabled());
        assertEquals("[\"other\"]", prefs(""));
        guard.applyServerConfig(new JSONObject().put("", new JSONArray().put(device)));
        assertTrue(guard.isEnabled());
        assertTrue(ShadowLog.getLogsForTag(Apptimize.logTag).stream().anyMatch(i -> i.msg.contains(device)));
        assertTrue(guard.log(ApptimizeOptions.LogLevel.WARNING, "T", "m"));
        ShadowLog.LogItem line = ShadowLog.getLogsForTag("T").get(0);
        assertEquals(Log.WARN, line.type);
        assertEquals(device + "m", line.msg); // listed: the device id prefixes the line

        // The start entry is reported once; the flagged device at every call.
        guard.sendPending(core.getExperimentManager().callbacks);
        guard.sendPending(core.getExperimentManager().callbacks);
        assertEquals(1, reports("STORED_ENTRY").size());
        assertEquals(2, reports("FLAGGED_DEVICE").size());

        // The cache file's charset name is blank: nothing is written, nothing read back.
        assertFalse(guard.writeStoredValue("id"));
        assertNull(guard.readStoredId());
    }

    /** The loader's stored state at the next start; the bridges are null. */
    @Test
    public void storedStateAtNextStartAndNullBridges() throws Exception {
        SdkCore first = TestSdk.start(null);
        EventSender db = first.getTestStore().eventSink.storage.getDatabase();
        String event = "{\"spec\":{\"\":3},\"name\":\"n\",\"ids\":[5]}";
        EventSink writer = db.openWriter();
        writer.put(ConfigLoader.class.getName(), event);
        writer.put("", event);
        writer.commit();

        ExperimentManager manager = TestSdk.start(null).getTestStore();

        // The stored spec reads every field from "": it stops at getJSONArray(""), nothing is restored.
        assertTrue(reports("PARSE_FAILURE").get(0).contains("JSONArray"));
        assertNull(manager.getState());
        assertNull(field(field(manager, "experimentRunner"), "bridge"));
        assertNull(field(field(manager, "store"), "fetcher"));
        // sync() (a peer's reload) reverts: the preview key "" is removed, then the null bridge throws.
        try {
            manager.sync();
            fail();
        } catch (NullPointerException expected) {
        }
        assertNull(db.openReader().lookup(""));
        assertEquals(event, db.openReader().lookup(ConfigLoader.class.getName()));
    }

    /** ChecksumRegistry on the SDK's store loads, saves 2 s after a change, shares its checksum. */
    @Test
    public void checksumRegistryLoadsAndSavesTwoSecondsLater() throws Exception {
        SdkCore core = TestSdk.start(null);
        EventSender db = core.getTestStore().eventSink.storage;
        ChecksumRegistry registry = registry(core, "{\"entries\":{\"7\":70},\"times\":{\"7\":1}}");
        assertTrue(registry.contains(7));

        try {
            registry.accept(8, 80); // a new ticket: kept, then the null bridge (blank method name) throws
            fail();
        } catch (NullPointerException expected) {
        }
        assertTrue(registry.contains(8));
        long start = System.currentTimeMillis();
        registry.saveSoon();
        TestSdk.await("the save", () -> db.getDatabase().openReader().lookup("ChecksumStateProvider").contains("\"8\":80"));
        assertTrue(System.currentTimeMillis() - start >= 1900);

        ChecksumRegistry other = new ChecksumRegistry(db, core.getExperimentManager().callbacks);
        assertEquals(registry.snapshot(), other.snapshot());
        assertEquals(registry.checksum(), other.checksum());
    }

    /** Control messages on the main Looper, sent through a Messenger. */
    @Test
    public void controlMessagesCompareChecksums() throws Exception {
        SdkCore core = TestSdk.start(null);
        ChecksumRegistry state = registry(core, "{\"entries\":{\"7\":70}}");
        long stored = state.checksum();
        MessageHandler handler = new MessageHandler(core.getExperimentManager().callbacks, state, core.getExperimentManager());
        Messenger control = new Messenger(new ControlHandler(handler, Looper.getMainLooper()));
        List<Message> replies = new ArrayList<>();
        Message request = Message.obtain(null, MessageHandler.REQUEST);
        request.replyTo = new Messenger(new Handler(Looper.getMainLooper(), m -> replies.add(Message.obtain(m))));

        control.send(request);
        idle();
        assertEquals(MessageHandler.RESPONSE, replies.get(0).what);
        assertEquals("ChecksumRegistry", replies.get(0).getData().getString(MessageHandler.KEY_NAME));
        assertEquals(stored, replies.get(0).getData().getLong(MessageHandler.KEY_CHECKSUM));

        try {
            state.accept(8, 80);
        } catch (NullPointerException blankBridge) {
        }
        control.send(sync(state.checksum())); // same checksum: nothing to do
        idle();
        assertTrue(state.contains(8));

        // Another checksum: the mismatch is reported and the state reloaded. The report stops at
        // getCurrentProcessName: getSystemService("") is null, so no CHECKSUM_MISMATCH event is posted.
        control.send(sync(stored + 1));
        idle();
        assertFalse(state.contains(8));
        ShadowLog.LogItem failure = ShadowLog.getLogsForTag(MessageHandler.TAG).get(0);
        assertTrue(failure.throwable instanceof NullPointerException);
        assertTrue(reports("CHECKSUM_MISMATCH").isEmpty());
    }

    /** StateHandler starts, suspends, stops the live session and disables the SDK. */
    @Test
    public void stateMessagesDriveTheSession() throws Exception {
        try (PeerStub peer = PeerStub.start()) {
            SdkCore core = TestSdk.start(peer.url());
            RealtimeSession session = core.getExperimentManager();
            MessageHandler handler = new MessageHandler(session.callbacks, (BitmapSource) field(core.getTestStore(), "experimentRunner"), session);
            Handler looper = new StateHandler(handler, Looper.getMainLooper());
            Supplier<ConnectionState> state = () -> session.transport.state;

            send(looper, 1, 0); // start while suspended: no connection
            assertEquals(ConnectionState.c, state.get());
            send(looper, 4, 0); // resume
            send(looper, 1, 0);
            assertTrue(peer.awaitConnection(10_000));
            send(looper, 4, 1); // suspend: the transport is closed
            assertEquals(ConnectionState.c, state.get());
            send(looper, 4, 0);
            send(looper, 2, 0); // stop: a later start does nothing
            send(looper, 1, 0);
            assertEquals(ConnectionState.c, state.get());
            send(looper, 42, 0); // any other what goes to Handler.handleMessage

            ExperimentManager manager = core.getTestStore();
            send(looper, 5, 0);
            try {
                assertTrue(handler.disabled);
                assertTrue(Apptimize.isDisabled());
                assertNull(Apptimize.experimentManager);
                assertTrue(field(manager, "disposed") == Boolean.TRUE);
            } finally {
                Field disabled = Apptimize.class.getDeclaredField("disabled");
                disabled.setAccessible(true);
                disabled.set(null, false);
            }
        }
    }

    private ChecksumRegistry registry(SdkCore core, String stored) {
        EventSink writer = core.getTestStore().eventSink.storage.getDatabase().openWriter();
        writer.put("ChecksumStateProvider", stored);
        writer.commit();
        return new ChecksumRegistry(core.getTestStore().eventSink.storage, core.getExperimentManager().callbacks);
    }

    private static Message sync(long checksum) {
        Message message = Message.obtain(null, MessageHandler.SYNC);
        message.getData().putString(MessageHandler.KEY_NAME, "other");
        message.getData().putLong(MessageHandler.KEY_CHECKSUM, checksum);
        return message;
    }

    private static void send(Handler handler, int what, int arg1) {
        handler.sendMessage(Message.obtain(handler, what, arg1, 0));
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String prefs(String key) {
        return app.getSharedPreferences(PreferenceProvider.class.getName(), 0).getString(key, null);
    }

    private static List<String> reports(String kind) {
        List<String> out = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ErrorReporter")) {
            if (item.msg.startsWith(kind + " ")) {
                out.add(item.msg);
            }
        }
        return out;
    }

    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
