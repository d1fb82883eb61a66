package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * View experiments. No config can carry view changes (with the blank keys ExperimentConfig.fromJson2 fails, so
 * ExperimentManager.getExperiments() stays empty), and RealtimeSession.handleMessage sends every peer
 * message to its first branch, so the only part of the program that brings ConfigGroups to the views is
 * the preview handler the SDK installs on its session (SessionListener.onApply): the tests call it as
 * handleMessage would. The running experiments' state (none) is re-applied the program's way, through
 * ExperimentManager.scheduleRefresh → ExperimentStateListener → ApplySettingsTask → NodeBindTask.
 */
@RunWith(RobolectricTestRunner.class)
public class ViewExperimentTest {
    private SdkCore core;
    private Activity activity;
    private LinearLayout layout;
    private TextView text;

    /** Starts the SDK (with hooks, the test standing in for the hook agent) and shows an activity. */
    private void show(boolean agent) {
        HookBootstrap.agentReady = agent;
        try {
            core = TestSdk.start(null);
        } finally {
            HookBootstrap.agentReady = false;
        }
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).create();
        activity = controller.get();
        layout = new LinearLayout(activity);
        text = new TextView(activity);
        text.setText("A");
        layout.addView(text);
        activity.setContentView(layout);
        controller.start().postCreate(null).resume().visible();
        idle();
    }

    /** The preview "apply" command: one group, from the activity down to the layout's TextViews, sets their text. */
    private void apply(String value) throws Exception {
        JSONArray path = new JSONArray().put(new JSONObject().put("class", Activity.class.getName()));
        for (ViewParent p = layout; p instanceof View; p = p.getParent()) {
            path.put(new JSONObject());
        }
        path.put(new JSONObject().put("class", TextView.class.getName()));
        JSONArray groups = new JSONArray().put(new JSONObject().put("", path).put("text", value));
        core.getExperimentManager().messageHandler.onApply(new JSONObject().put("", groups));
        idle();
    }

    /** The running experiments (none) applied again: the text gets its original back. */
    private void applyRunningExperiments(String original) throws InterruptedException {
        core.getTestStore().scheduleRefresh();
        TestSdk.await("original " + original, () -> text.getText().toString().equals(original));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void viewChangesReachMatchingViewsAndOriginalsComeBack() throws Exception {
        show(false);
        Button button = new Button(activity);
        button.setText("button");
        layout.addView(button);

        apply("B");
        assertEquals("B", text.getText().toString());
        assertEquals("button", button.getText().toString()); // another class: not on the path

        applyRunningExperiments("A");

        // Every by-name proxy is looked up as getDeclaredMethod(""), so none is built.
        assertNull(core.getTestStore().eventSink.sender);
        assertNull(viewTracker().imageCache.monitor);
    }

    @Test
    public void appWritesDuringAnOverrideBecomeTheOriginal() throws Exception {
        show(true);
        apply("B");

        // The app calls TextView.setText; the generated hook code would hand the call to ReflectionProxy.
        Method setText = TextView.class.getMethod("setText", CharSequence.class);
        ReflectionProxy.invoke(text, setText, "app", null, null, null, null, null, null, null);
        assertEquals("app", text.getText().toString()); // the original method ran
        idle();
        assertEquals("B", text.getText().toString()); // the override stays

        applyRunningExperiments("app"); // the app's value is the original now
    }

    @Test
    public void hierarchyChangesAreFollowedOnTheNextApplyDialogsNotAtAll() throws Exception {
        show(true);
        apply("B");

        TextView added = new TextView(activity);
        added.setText("X");
        layout.removeView(text);
        layout.addView(added);
        // The hooks on ViewGroup.onViewAdded/onViewRemoved and Dialog were never registered: their names
        // are blank (getDeclaredMethod("") in ViewHookInstaller and WindowHooks), so the calls the hook
        // code hands over run only the original methods.
        ReflectionProxy.invoke(layout, ViewGroup.class.getDeclaredMethod("onViewRemoved", View.class), text,
                null, null, null, null, null, null, null);
        ReflectionProxy.invoke(layout, ViewGroup.class.getDeclaredMethod("onViewAdded", View.class), added,
                null, null, null, null, null, null, null);
        Dialog dialog = new Dialog(activity);
        dialog.setContentView(new TextView(activity));
        ReflectionProxy.invoke(dialog, Dialog.class.getMethod("show"), null, null, null, null, null, null, null, null);
        idle();
        assertTrue(dialog.isShowing());
        assertTrue(viewTracker().getTrackedTargets().isEmpty());
        assertEquals(1, viewTracker().getTreesJson(activity).length());
        assertEquals("X", added.getText().toString());
        assertEquals("B", text.getText().toString());

        // The next application of the state re-collects the children: the new one gets the change,
        // the removed one gets its original back.
        apply("B");
        assertEquals("B", added.getText().toString());
        assertEquals("A", text.getText().toString());
    }

    @Test
    public void hookBootstrapRunsItsHooksAroundTheOriginal() {
        // The pager hook (CounterHandler) needs the result after the call, NodeTraverser every overload.
        List<String> calls = new ArrayList<>();
        MethodHook hook = new MethodHook() {
            @Override
            public void invoke(Method method, Object receiver, Object[] args) {
                calls.add("before " + args.length + " " + ((Target) receiver).calls);
            }

            @Override
            public void invoke(Method method, Object receiver, Object[] args, Object result) {
                calls.add("after " + result + " " + ((Target) receiver).calls);
            }
        };
        Method[] echo = Target.class.getDeclaredMethods();
        HookBootstrap.registerByName(Target.class, "echo", hook);
        HookBootstrap.registerDefaultWithArgs(echo[0], hook);
        HookBootstrap.shutdownAgent();

        Target target = new Target();
        assertEquals("echo", ReflectionProxy.invoke(target, echo[0], "x", 1, null, null, null, null, null, null));
        ReflectionProxy.invoke(target, echo[1], "x", 1, null, null, null, null, null, null);
        int first = echo[0].getParameterCount();
        assertEquals(List.of("before " + first + " 0", "after echo 1", "before " + (3 - first) + " 1"), calls);
        assertEquals(2, target.calls);
    }

    static final class Target {
        int calls;

        String echo(String s) {
            calls++;
            return "echo";
        }

        String echo(String s, Integer n) {
            calls++;
            return "echo";
        }
    }

    private ViewTracker viewTracker() {
        return LifecycleJobTest.viewTracker(core);
    }
}
