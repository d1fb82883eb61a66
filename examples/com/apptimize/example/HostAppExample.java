// What a host app does with the SDK, run under Robolectric (the host) against the back-end stand-in.
// Not a test: it asserts nothing and prints what each call returned. Run it with the command in README.md.
package com.apptimize.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.apptimize.Apptimize;
import com.apptimize.ApptimizeOptions;
import com.apptimize.ApptimizeTest;
import com.apptimize.ApptimizeVar;
import com.apptimize.SdkCore;
import com.apptimize.stubs.BackendStub;

import java.util.Properties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HostAppExample {

    /** A code-block test as a host app writes it: baseline() and one variant method. */
    public static class CheckoutButtonTest extends ApptimizeTest {
        String ran = "nothing";

        @Override
        public void baseline() {
            ran = "baseline()";
        }

        public void variant1() {
            ran = "variant1()";
        }
    }

    private static void print(String call, Object result) {
        System.out.println("[example] " + call + " -> " + result);
    }

    @Test
    public void run() throws Exception {
        try (BackendStub backend = BackendStub.start()) {
            // The config the back-end answers (a format-4 config; the SDK's key names are blank, so "").
            backend.setConfig("{\"\": 4}", null);
            Properties properties = new Properties();
            properties.setProperty("", backend.configUrl());
            Application app = RuntimeEnvironment.getApplication();

            SdkCore sdk = Apptimize.setup(app, "example-app-key", new ApptimizeOptions(), properties);
            print("Apptimize.setup(app, \"example-app-key\", options, {\"\": " + backend.configUrl() + "})", sdk);

            CheckoutButtonTest test = new CheckoutButtonTest();
            RuntimeException thrown = sdk.runTestAction("checkout button", test);
            print("runTestAction(\"checkout button\", test)", thrown + ", ran " + test.ran);
            test = new CheckoutButtonTest();
            thrown = sdk.runTest(test, "checkout button", "variant1");
            print("runTest(test, \"checkout button\", \"variant1\")", thrown + ", ran " + test.ran);

            ApptimizeVar<String> greeting = new ApptimizeVar<>("greeting", "string", null, null, "Hello");
            print("getVariableValue(greeting, default \"Hello\")", sdk.getVariableValue(greeting));

            sdk.trackEvent("purchase");
            print("trackEvent(\"purchase\")", "(void)");
            sdk.recordMetric("cart total", 42.5);
            print("recordMetric(\"cart total\", 42.5)", "(void)");
            sdk.setUserIdentifier("user-17");
            print("setUserIdentifier(\"user-17\")", "(void)");

            print("getTestInfos()", sdk.getTestInfos());
            print("getEnrollments()", sdk.getEnrollments());
            print("getSessionId()", sdk.getSessionId());
            print("getConfigUrl()", sdk.getConfigUrl());

            // Let the SDK's threads do their work (config download, main-looper posts), then show the back-end's side.
            backend.awaitRequest(r -> r.path().equals(BackendStub.CONFIG_PATH), 5_000);
            shadowOf(Looper.getMainLooper()).idle();
            for (BackendStub.Request r : backend.requests()) {
                print("back-end received", r.method() + " " + r.path()
                        + (r.body().length == 0 ? "" : " body " + r.bodyText()));
            }
        }
    }
}
