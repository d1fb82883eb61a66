package com.apptimize;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

// Looper handler for the IPC control messages; MessageHandler acts on them.
class ControlHandler extends Handler {
    final MessageHandler handler;

    ControlHandler(MessageHandler handler, Looper looper) {
        super(looper);
        this.handler = handler;
    }

    @Override
    public void handleMessage(Message msg) {
        ExecutorFactory.run(MessageHandler.TAG, new ControlMessageDispatcher(this, msg));
    }

    static void superHandleMessage(ControlHandler handler, Message message) {
        handler.superHandleMessage(message);
    }

    // Gives the dispatch task access to the default Handler behaviour.
    private void superHandleMessage(Message message) {
        super.handleMessage(message);
    }
}
