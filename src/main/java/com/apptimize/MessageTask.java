/*
 * A task that, when run, passes the stored JSON message to ViewTracker.forwardUpdate, using the
 * owner's outer object as the target.
 */
package com.apptimize;

import org.json.JSONObject;

class MessageTask extends BaseTask {
    final SessionListener owner;
    final JSONObject message;

    MessageTask(final SessionListener aOwner, final JSONObject aMessage) {
        owner = aOwner;
        message = aMessage;
    }

    @Override
    public void run() {
        ViewTracker.forwardUpdate(owner.outer, message);
    }
}
