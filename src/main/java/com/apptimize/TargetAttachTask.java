/*
 * Runs when a dialog or popup window is shown: it finds the owning activity, builds the window's
 * fragment node only when the activity is trackable, attaches observers to the view, activates the
 * window's path in the experiment manager and dispatches a shown event to the node.
 */
package com.apptimize;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.View;

/** Makes a shown dialog or popup a tracked root of its activity and marks its path as shown. */
class TargetAttachTask extends BaseTask {
    final ViewTracker tracker;
    final TrackedTarget target;
    final View view;

    TargetAttachTask(ViewTracker tracker, TrackedTarget target, View view) {
        this.tracker = tracker;
        this.target = target;
        this.view = view;
    }

    @Override
    public void run() {
        Activity activity = ownerActivity();
        // Without an activity or a view nothing is attached or activated.
        if (activity == null || view == null) {
            return;
        }
        // For an activity that is not trackable the node is null, yet attachObservers is still
        // called with it and the path is still activated.
        TreeNode node = tracker.isTrackable(activity) ? ViewTracker.getFragmentNode(tracker, activity, target, view) : null;
        ViewTracker.attachObservers(tracker, node, view);
        tracker.experimentManager.activatePath(ViewTracker.getFragmentPath(tracker, activity, target));
        if (node != null) {
            node.dispatchEvent(true);
        }
    }

    /** The dialog's owner, else the activity of the window's context, else the current activity. */
    private Activity ownerActivity() {
        Object window = target.getTarget();
        if (window instanceof Dialog && ((Dialog) window).getOwnerActivity() != null) {
            return ((Dialog) window).getOwnerActivity();
        }
        Context context = view == null ? null : view.getContext();
        // A view's context may be a wrapper around the Activity, such as a ContextThemeWrapper, so
        // base contexts are unwrapped until an Activity appears or the chain ends.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return tracker.getCurrentActivity();
    }
}
