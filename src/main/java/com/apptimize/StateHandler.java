/*
 * Android Handler bound to a given Looper that hands each message to ExecutorFactory.run as a
 * StateMessageDispatcher under MessageHandler's tag; the static superHandleMessage lets that
 * dispatcher reach the base Handler's handleMessage for the same message.
 */
package com.apptimize;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

class StateHandler extends Handler {
    final MessageHandler handler;

    StateHandler(MessageHandler messageHandler, Looper looper) {
        super(looper);
        this.handler = messageHandler;
    }

    @Override
    public void handleMessage(Message msg) {

        ExecutorFactory.run(MessageHandler.TAG, new StateMessageDispatcher(this, msg));
    }

    static void superHandleMessage(StateHandler handler, Message message) {
        handler.superHandleMessage(message);
    }

    // Gives the dispatch task access to the default Handler behaviour.
    private void superHandleMessage(Message message) {
        super.handleMessage(message);
    }
}
