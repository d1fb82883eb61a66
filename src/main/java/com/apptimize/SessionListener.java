/*
 * Receives realtime session messages for a ViewTracker and moves the work onto the tracker's event
 * bus. An apply message becomes a task that applies the update to the current activity. Inspect,
 * highlight, select, capture and preview messages are each wrapped unchanged in a MessageTask.
 * refresh instead calls syncSession directly on the calling thread.
 */
package com.apptimize;

import android.app.Activity;

import org.json.JSONObject;

/** Handles the live-preview commands of the realtime session on the UI thread. */
class SessionListener implements RealtimeMessageHandler {
    final ViewTracker outer;

    SessionListener(ViewTracker outer, Object unused) {
        this.outer = outer;
    }

    @Override
    public void refresh() {
        outer.syncSession();
    }

    @Override
    public void onApply(final JSONObject message) {
        outer.eventBus.post(new BaseTask() {
            @Override
            public void run() {
                // The activity is read when the task runs, not when it is posted, so the update
                // goes to whichever activity is current then. With no activity, the message is
                // dropped.
                Activity activity = outer.getCurrentActivity();
                if (activity != null) {
                    ViewTracker.applyUpdate(outer, activity, message);
                }
            }
        });
    }

    @Override
    public void onInspect(JSONObject message) {
        forward(message);
    }

    @Override
    public void onHighlight(JSONObject message) {
        forward(message);
    }

    @Override
    public void onSelect(JSONObject message) {
        forward(message);
    }

    @Override
    public void onCapture(JSONObject message) {
        forward(message);
    }

    @Override
    public void onPreview(JSONObject message) {
        forward(message);
    }

    private void forward(JSONObject message) {
        outer.eventBus.post(new MessageTask(this, message));
    }
}
