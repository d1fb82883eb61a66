/*
 * Tests ApptimizeUtils on the Robolectric app: first-launch and version-change detection against
 * the stored "versionName versionCode" string, the debuggable answer, device naming and device
 * info, the explicit-enable annotation, and posting tasks to the main thread. The reset helper
 * nulls ApptimizeUtils' static fields of the given names, which the tests use to stand for the
 * next launch between checks.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Looper;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** ApptimizeUtils' device and app facts on the Robolectric app. */
@RunWith(RobolectricTestRunner.class)
public class DeviceFactsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @ApptimizeExplicitlyEnabled
    public static class EnabledActivity extends Activity {
    }

    /** First launch and version change are kept as "versionName versionCode" in the SDK's preferences. */
    @Test
    public void firstLaunchVersionChangeAndStoredStrings() throws Exception {
        // This edits the PackageInfo object the shadow package manager keeps, so later reads see
        // version name 1.0 and code 7.
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.versionName = "1.0";
        info.versionCode = 7;
        // With both fields cleared and nothing stored yet, both checks are expected to be true.
        reset("firstLaunch", "versionChanged");
        assertTrue(ApptimizeUtils.isFirstLaunch(app, null));
        assertTrue(ApptimizeUtils.hasVersionChanged(app, null));
        assertEquals("1.0 7", ApptimizeUtils.getStoredInstallId(app)); // every pref key is "" (blank table)

        reset("firstLaunch", "versionChanged"); // next launch, same version
        assertFalse(ApptimizeUtils.hasVersionChanged(app, null));
        assertFalse(ApptimizeUtils.isFirstLaunch(app, null));

        // Only the name changes, so the expected string "1.1 7" differs from the stored "1.0 7": a
        // version change is reported, but not a first launch.
        info.versionName = "1.1";
        reset("firstLaunch", "versionChanged");
        assertTrue(ApptimizeUtils.hasVersionChanged(app, null));
        assertFalse(ApptimizeUtils.isFirstLaunch(app, null));

        ApptimizeUtils.storeValue(app, "stored");
        assertEquals("stored", ApptimizeUtils.loadStoredString(app, null));
        reset("firstLaunch", "versionChanged");
        assertTrue(ApptimizeUtils.hasVersionChanged(app, null)); // the stored string replaced the version
    }

    @Test
    public void debuggableDeviceNameAndDeviceInfo() throws Exception {
        ApplicationInfo appInfo = app.getApplicationInfo();
        reset("debuggable");
        // The flag is set only for the first check; the next check, made without a reset after
        // clearing the flag, gives the same answer.
        appInfo.flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        assertTrue(ApptimizeUtils.isDebuggable(app, null));
        appInfo.flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
        assertTrue(ApptimizeUtils.isDebuggable(app, null)); // kept for the process
        reset("debuggable");
        // The certificate factory's type is blank: no signing certificate is read, so not debuggable.
        assertFalse(ApptimizeUtils.isDebuggable(app, null));

        assertEquals("Pixel", ApptimizeUtils.getDeviceName(new ApptimizeOptions().setDeviceName("Pixel"), "0123456789"));
        // Without a set name, the model is followed by the first six characters of the given id:
        // "0123456789" gives "012345".
        assertEquals(Build.MODEL + " 012345", ApptimizeUtils.getDeviceName(new ApptimizeOptions(), "0123456789"));

        // All five device-info keys are "": the last one written, the app version, is what remains.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "2.0";
        assertEquals("{\"\":\"2.0\"}", ApptimizeUtils.buildDeviceInfo(app, true).toString());
    }

    @Test
    public void explicitEnableAndMainThreadRuns() throws Exception {
        // setup() takes each activity through create, start and resume; only EnabledActivity
        // carries the annotation.
        assertTrue(ApptimizeUtils.isExplicitlyEnabled(Robolectric.buildActivity(EnabledActivity.class).setup().get()));
        assertFalse(ApptimizeUtils.isExplicitlyEnabled(Robolectric.buildActivity(Activity.class).setup().get()));
        assertFalse(ApptimizeUtils.isExplicitlyEnabled(null));

        // Posted from a worker, run on the main thread; a failing task does not stop the ones after it.
        List<Thread> ran = new ArrayList<>();
        // Both tasks are posted from a separate thread that is joined before the first check, so
        // an empty list shows neither task ran on the worker.
        Thread worker = new Thread(() -> {
            ApptimizeUtils.runOnMainThread(new BaseTask() {
                @Override
                public void run() {
                    throw new IllegalStateException("task failure");
                }
            });
            ApptimizeUtils.runOnMainThread(new BaseTask() {
                @Override
                public void run() {
                    ran.add(Thread.currentThread());
                }
            });
        });
        worker.start();
        worker.join();
        assertTrue(ran.isEmpty());
        // Idling the main looper runs the posted tasks; the first one throws, yet the second still
        // records the thread it ran on.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ran.size());
        assertSame(Looper.getMainLooper().getThread(), ran.get(0));
    }

    /**
     * Sets each named static field of ApptimizeUtils to null through reflection; a name with no
     * such field throws NoSuchFieldException and fails the test.
     */
    private static void reset(String... names) throws Exception {
        for (String name : names) {
            Field field = ApptimizeUtils.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
    }
}
