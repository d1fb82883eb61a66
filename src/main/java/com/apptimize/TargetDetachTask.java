package com.apptimize;

/** Drops a dismissed dialog or popup from the tracked roots, putting its views' originals back. */
class TargetDetachTask extends BaseTask {
    final ViewTracker tracker;
    final TrackedTarget target;

    TargetDetachTask(ViewTracker tracker, TrackedTarget target) {
        this.tracker = tracker;
        this.target = target;
    }

    @Override
    public void run() {
        TreeNode node = tracker.touchCache.getNode(target);
        tracker.touchCache.touch(target);
        if (node != null) {
            node.dispatchEvent(false);
            node.restore();
        }
        tracker.syncSession();
    }
}
