/*
 * Routes one Message to the ControlHandler's handler by its what code, and UPDATE, SYNC, REQUEST,
 * RESPONSE, RESULT and SHUTDOWN each have their own method. Other codes skip the switch and go to
 * ControlHandler.superHandleMessage.
 */
package com.apptimize;

import android.os.Message;

class ControlMessageDispatcher extends BaseTask {
    final ControlHandler owner;
    final Message msg;

    ControlMessageDispatcher(ControlHandler control, Message message) {
        super();
        this.owner = control;
        this.msg = message;
    }

    @Override
    public void run() {
        // The mode is read once, so every check below sees the same value for this message.
        int mode = EventTracker.mode;
        // A non-zero mode falls through to the following handlers.
        switch (msg.what) {
            // With mode 0 a matched code runs only its own handler and returns without reaching
            // superHandleMessage; SHUTDOWN takes no message argument.
            case MessageHandler.UPDATE: {
                owner.handler.handleUpdate(msg);
                if (mode == 0) {
                    return;
                }
            }
            case MessageHandler.SYNC: {
                owner.handler.handleSync(msg);
                if (mode == 0) {
                    return;
                }
            }
            case MessageHandler.REQUEST: {
                owner.handler.handleRequest(msg);
                if (mode == 0) {
                    return;
                }
            }
            case MessageHandler.RESPONSE: {
                owner.handler.handleResponse(msg);
                if (mode == 0) {
                    return;
                }
            }
            case MessageHandler.RESULT: {
                owner.handler.handleResult(msg);
                if (mode == 0) {
                    return;
                }
            }
            case MessageHandler.SHUTDOWN: {
                owner.handler.handleShutdown();
                if (mode == 0) {
                    return;
                }
            }
        }
        // Reached for codes outside the switch, or after the last case when mode is non-zero.
        ControlHandler.superHandleMessage(owner, msg);
    }
}
