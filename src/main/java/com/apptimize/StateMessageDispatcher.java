/*
 * Routes one Message to the StateHandler's handler by its what code, 1 to 5: start, stop, refresh,
 * suspend or resume the session, and disable. Other codes go to StateHandler.superHandleMessage.
 */
package com.apptimize;

import android.os.Message;

class StateMessageDispatcher extends BaseTask {
    final StateHandler owner;
    final Message msg;

    StateMessageDispatcher(StateHandler messageHandler, Message message) {
        super();
        owner = messageHandler;
        msg = message;
    }

    @Override
    public void run() {
        int mode = EventTracker.mode;
        // A non-zero mode falls through to the following handlers.
        switch (msg.what) {
            case 1: {
                owner.handler.handleStart(msg);
                if (mode == 0) {
                    return;
                }
            }
            case 2: {
                owner.handler.handleStop(msg);
                if (mode == 0) {
                    return;
                }
            }
            case 3: {
                owner.handler.refresh();
                if (mode == 0) {
                    return;
                }
            }
            case 4: {
                // With no session, code 4 returns at once whatever the mode, so superHandleMessage
                // is not called.
                if (owner.handler.session == null) {
                    return;
                }
                // A non-zero arg1 suspends the session and a zero arg1 resumes it; for example
                // arg1 = 1 with mode 0 calls only setSuspended(true).
                if (msg.arg1 != 0) {
                    owner.handler.session.setSuspended(true);
                    if (mode == 0) {
                        return;
                    }
                }
                owner.handler.session.setSuspended(false);
                if (mode == 0) {
                    return;
                }
            }
            case 5: {
                // The flag is set before Apptimize.disable() runs.
                owner.handler.disabled = true;
                Apptimize.disable();
                if (mode == 0) {
                    return;
                }
            }
        }
        // Reached for codes outside 1 to 5, or after the cases run through when mode is non-zero.
        StateHandler.superHandleMessage(owner, msg);
    }
}
