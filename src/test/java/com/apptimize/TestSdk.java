package com.apptimize;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import java.util.Properties;
import java.util.function.BooleanSupplier;
import org.robolectric.RuntimeEnvironment;

/** Starts the SDK as a host app does, and waits for work it runs on other threads. */
final class TestSdk {
    private TestSdk() {
    }

    /** The facade's setup with the one settings key the blank tables leave (""), set to url unless null. */
    static SdkCore start(String url) {
        Properties properties = new Properties();
        if (url != null) {
            properties.setProperty("", url);
        }
        return Apptimize.setup(RuntimeEnvironment.getApplication(), "app-key", new ApptimizeOptions(), properties);
    }

    /** Runs what is due on the main looper until condition holds; fails after 10 s. */
    static void await(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }
}
