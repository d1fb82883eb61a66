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
        int mode = EventTracker.mode;
        // A non-zero mode falls through to the following handlers.
        switch (msg.what) {
            case 1: {
                owner.handler.handleUpdate(msg);
                if (mode == 0) {
                    return;
                }
            }
            case 2: {
                owner.handler.handleSync(msg);
                if (mode == 0) {
                    return;
                }
            }
            case 3: {
                owner.handler.handleRequest(msg);
                if (mode == 0) {
                    return;
                }
            }
            case 4: {
                owner.handler.handleResponse(msg);
                if (mode == 0) {
                    return;
                }
            }
            case 5: {
                owner.handler.handleResult(msg);
                if (mode == 0) {
                    return;
                }
            }
            case 6: {
                owner.handler.handleShutdown();
                if (mode == 0) {
                    return;
                }
            }
        }
        ControlHandler.superHandleMessage(owner, msg);
    }
}
