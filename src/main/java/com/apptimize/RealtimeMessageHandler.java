/*
 * Interface the view layer implements to handle live-preview commands: refresh with no arguments,
 * and inspect, highlight, select, capture, apply and preview, each taking a JSON message.
 */
package com.apptimize;

import org.json.JSONObject;

// The view layer's handler for live-preview commands.
interface RealtimeMessageHandler {
    void refresh();

    void onInspect(JSONObject message);

    void onHighlight(JSONObject message);

    void onSelect(JSONObject message);

    void onCapture(JSONObject message);

    void onApply(JSONObject message);

    void onPreview(JSONObject message);
}
