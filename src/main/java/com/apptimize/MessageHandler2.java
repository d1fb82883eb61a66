package com.apptimize;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

class MessageHandler2 extends Handler {
    final MessageHandler handler;

    MessageHandler2(MessageHandler messageHandler, Looper looper) {
        super(looper);
        this.handler = messageHandler;
    }

    @Override
    public void handleMessage(Message msg) {

        ExecutorFactory.run(MessageHandler.TAG, new StateMessageDispatcher(this, msg));
    }

    static void superHandleMessage(MessageHandler2 handler, Message message) {
        handler.superHandleMessage(message);
    }

    // Gives the dispatch task access to the default Handler behaviour.
    private void superHandleMessage(Message message) {
        super.handleMessage(message);
    }
}
