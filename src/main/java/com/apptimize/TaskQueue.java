/*
 * Schedules SDK tasks onto the main thread through a Handler, onto a background executor, or
 * inline on the caller, and records which thread is running a task. runScheduled marks the calling
 * thread as the running thread while the task runs, and checkThread accepts calls from the main
 * thread or from that marked thread. onResume records the current activity in the pending queue
 * and posts a task for it, and onPause clears it. drain and runPendingFor take the tasks waiting
 * for the recorded activity one at a time and run them inline.
 */
package com.apptimize;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.concurrent.ExecutorService;

// Ordered queue of UI work: tasks run in order on the main thread (background
// ones on the executor), and activity tasks wait for their activity.
public class TaskQueue {
    static Object executor = TaskQueue.class.getSimpleName();

    private static final String TAG = TaskQueue.class.getSimpleName();

    private final ExecutorService background;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final PendingActivityQueue pending = new PendingActivityQueue(this, null);
    /**
     * The thread now inside runScheduled, or null; volatile so that checkThread on another thread
     * reads the latest value.
     */
    volatile Thread runningThread;

    public TaskQueue(ExecutorService background) {
        this.background = background;
    }

    // Runs the tasks that wait for this activity while it is the current one.
    static void runPendingFor(TaskQueue queue, Activity activity) {
        ActivityTask task;
        // Each polled task runs inline, wrapped in ProfiledActivityTask; the loop ends as soon as
        // pollIfActive returns null.
        while ((task = queue.pending.pollIfActive(activity)) != null) {
            queue.runScheduled(new ProfiledActivityTask(queue, task, activity));
        }
    }

    public void post(BaseTask task) {
        mainHandler.post(new ExecutorTask(this, task));
    }

    public void enqueue(BaseTask task) {
        // On the main thread the task runs at once instead of waiting behind queued messages; on
        // any other thread it goes to the main Handler.
        if (ApptimizeUtils.isMainThread()) {
            runScheduled(task);
        } else {
            post(task);
        }
    }

    public void submit(BaseTask task) {
        post(task);
    }

    public void schedule(BaseTask task) {
        background.execute(new RunScheduledTask(this, task));
    }

    public void postLayout(View view, BaseTask task) {
        // If the view refuses the post (returns false), the task is sent to the main Handler
        // instead so it still runs.
        if (!view.post(new ExecutorTask(this, task))) {
            post(task);
        }
    }

    // Runs the task on the calling thread as the queue's running thread.
    public void runScheduled(BaseTask task) {
        // The previous thread is put back in finally, so nested runScheduled calls unwind in order
        // and a task that throws does not leave this thread marked.
        Thread previous = runningThread;
        runningThread = Thread.currentThread();
        try {
            task.run();
        } finally {
            runningThread = previous;
        }
    }

    public void onResume(Activity activity) {
        pending.setActivity(activity);
        post(new ActivityAwaitTask(this, activity));
    }

    public void onPause(Activity activity) {
        pending.clearActivity(activity);
    }

    public void drain() {
        Activity activity = pending.getActivity();
        if (activity != null) {
            runPendingFor(this, activity);
        }
    }

    public void checkThread() {
        // This only logs a warning, with a new exception for the stack trace; it never throws.
        if (!ApptimizeUtils.isMainThread() && runningThread != Thread.currentThread()) {
            Logger.warn(TAG, "task queue used off its thread: " + Thread.currentThread().getName(), new IllegalStateException());
        }
    }

    public void checkActivity(Activity activity) {
        if (activity != pending.getActivity()) {
            Logger.warn(TAG, "activity is not the current one: " + activity);
        }
    }

    public void ensureReadable() {
        checkThread();
    }

    public void ensureWritable() {
        if (!ApptimizeUtils.isMainThread()) {
            Logger.warn(TAG, "views written off the main thread", new IllegalStateException());
        }
    }
}
