/*
 * Holds ActivityTasks in FIFO order and releases them only to a caller presenting the exact
 * Activity instance currently set. Every method is synchronized on the queue, so setting, clearing
 * and polling never interleave.
 */
package com.apptimize;

import android.app.Activity;

import java.util.LinkedList;
import java.util.Queue;

/**
 * Queue of tasks that are handed out only for the currently set activity.
 */
class PendingActivityQueue {

    private final TaskQueue taskQueue;
    private final Queue<ActivityTask> pending;
    private Activity activity;

    private PendingActivityQueue(TaskQueue taskQueue) {
        this.taskQueue = taskQueue;
        pending = new LinkedList<>();
    }

    public synchronized void setActivity(Activity activity) {
        this.activity = activity;
    }

    public synchronized void clearActivity(Activity activity) {
        // This is an identity check, so a late clear from an activity that was already replaced
        // leaves the newer activity set.
        if (activity == this.activity) {
            this.activity = null;
        }
    }

    public synchronized void enqueue(ActivityTask task) {
        pending.add(task);
    }

    public synchronized ActivityTask pollIfActive(Activity activity) {
        // Returns null when the activity differs or nothing is queued; the tasks then stay queued
        // for a later matching poll.
        if (activity == this.activity) {
            if (!pending.isEmpty()) {
                return pending.remove();
            }
        }

        return null;
    }

    public synchronized Activity getActivity() {
        return activity;
    }

    // region Compiler-generated cruft

    PendingActivityQueue(TaskQueue taskQueue, ExecutorTask ignored) {
        this(taskQueue);
    }

    // endregion
}
