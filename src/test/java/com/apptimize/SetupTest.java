package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.net.ServerSocket;
import java.util.Properties;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The facade's setup builds the SDK from its real parts and initialize() starts them. */
@RunWith(RobolectricTestRunner.class)
public class SetupTest {

    @Test
    public void setupBuildsAndStartsTheSdk() throws Exception {
        int port;
        try (ServerSocket probe = new ServerSocket(0)) {
            port = probe.getLocalPort(); // closed again: nothing answers there
        }
        String url = "http://127.0.0.1:" + port;
        Properties properties = new Properties();
        properties.setProperty("", url);
        Application app = RuntimeEnvironment.getApplication();

        SdkCore core = Apptimize.setup(app, "app-key", new ApptimizeOptions(), properties);

        ExperimentManager manager = core.getTestStore();
        assertNotNull(manager);
        assertSame(manager, Apptimize.experimentManager);
        assertSame(app, core.getContext());
        assertNotNull(core.getExperimentManager());
        assertNotNull(Apptimize.logger);
        assertEquals(url, core.getConfigUrl());
        assertEquals("app-key", core.getApiKey());

        // The event queue writes through the SQLite EventSender whose service initialize() started.
        EventSender storage = manager.eventSink.storage;
        assertTrue(storage instanceof DatabaseHelper);
        assertSame(manager.eventSink.strategy, storage.getService());
        assertFalse(storage.getService().isStopped());

        // Keyed values written through the EventSender are read back.
        EventSink writer = storage.getDatabase().openWriter();
        writer.put("k", "v");
        writer.commit();
        writer.close();
        assertEquals("v", storage.getDatabase().openReader().lookup("k"));
    }
}
