/*
 * Run for a resumed activity: attaches observers to its window's decor view, activates the
 * activity's path in the experiment manager, then dispatches the activity node's event with true.
 */
package com.apptimize;

import android.app.Activity;
import android.view.View;

/** Attaches the resumed activity's tree and marks its path as shown. */
class ViewResumeTask extends BaseTask {
    final ViewTracker tracker;
    final Activity activity;

    ViewResumeTask(ViewTracker tracker, Activity activity) {
        this.tracker = tracker;
        this.activity = activity;
    }

    @Override
    public void run() {
        if (activity.getWindow() == null) {
            return;
        }
        View decor = activity.getWindow().getDecorView();
        // An untrackable activity gets a null node, but it is still passed to attachObservers and
        // its path is still activated.
        TreeNode node = tracker.isTrackable(activity) ? ViewTracker.getActivityNode(tracker, activity) : null;
        ViewTracker.attachObservers(tracker, node, decor);
        tracker.experimentManager.activatePath(tracker.getActivityPath(activity));
        if (node != null) {
            node.dispatchEvent(true);
        }
    }
}
