package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.apptimize.stubs.BackendStub;
import java.util.List;
import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The config is downloaded from the back-end at start and read back from storage at the next start.
 * With the blank string tables a config object can only carry the key "", so ExperimentConfig.fromJson2
 * stops at getJSONArray("") (the keys list): nothing gets enrolled, stored or told to listeners.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigJobTest {
    /** Format 4 as the code reads it: version, id and revision all read the "" key; the keys list cannot. */
    static final String CONFIG = "{\"\":4}";

    @Test
    public void firstRefreshAtStartDownloadsTheConfigAndStopsAtItsKeys() throws Exception {
        try (BackendStub backend = BackendStub.start()) {
            backend.setConfig(CONFIG, null);

            SdkCore core = TestSdk.start(backend.configUrl());

            BackendStub.Request get = backend.awaitRequest(r -> r.path().equals(BackendStub.CONFIG_PATH), 10_000);
            assertNotNull("setup's reload() sent no config request", get);
            assertEquals("GET", get.method());
            assertEquals("application/json", get.header("Accept"));

            // UrlCallback → ResponseHandlerTask → ExperimentConfig.fromJson2, which throws at getJSONArray("").
            TestSdk.await("the parse error", () -> parseError() != null);
            assertTrue(parseError().throwable instanceof JSONException);
            // A failed attempt ends at once (not after its 10 s timeout) and the one retry asks again.
            assertNotNull(backend.awaitRequest(r -> r != get && r.path().equals(BackendStub.CONFIG_PATH), 5_000));

            ExperimentManager manager = core.getTestStore();
            assertNull(manager.getState());
            assertNull(manager.getCurrentState());
            assertNull(manager.getStateId());
        }
    }

    @Test
    public void nextStartReadsTheStoredConfigAndStopsAtItsSpec() throws Exception {
        // What a previous run stored under the main ConfigLoader's key: a ConfigEvent whose spec is what
        // ExperimentConfig.toJson writes with the blank table: version, id, revision and keys all under "",
        // the keys list written last.
        EventSink writer = new DatabaseHelper(RuntimeEnvironment.getApplication(), DatabaseHelper.LOCK).openWriter();
        writer.put(ConfigLoader.class.getName(), "{\"name\":\"h\",\"spec\":{\"\":[\"k\"]}}");
        writer.commit();
        writer.close();

        ExperimentManager manager = TestSdk.start(null).getTestStore();

        // ConfigLoader.load → ConfigEvent.fromJson → ExperimentSpec.fromJson: getInt("") meets the keys list.
        // The PARSE_FAILURE report's ErrorMap keeps only its details: code and details share the key "".
        String report = null;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(ErrorReporter.class.getSimpleName())) {
            if (item.msg.startsWith(EventType.PARSE_FAILURE + " ")) {
                report = item.msg;
            }
        }
        assertNotNull("the stored config was not read at start", report);
        assertTrue(report, report.startsWith(EventType.PARSE_FAILURE + " {=Value [\"k\"] at  of type"));
        assertNull(manager.getState());
        assertNull(manager.getStateId());
    }

    private static ShadowLog.LogItem parseError() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(ApiResponseHandler.TAG);
        for (ShadowLog.LogItem item : logs) {
            if (item.throwable instanceof JSONException) {
                return item;
            }
        }
        return null;
    }
}
