/*
 * Passes a Message to MessageHandler.handleMessageImpl when run, so the handling happens on the
 * thread that executes this task.
 */
package com.apptimize;

import android.os.Message;

class HandleMessageDeferredTask extends BaseTask {
    final MessageHandler handler;
    final Message msg;

    HandleMessageDeferredTask(MessageHandler messageHandler, Message message) {
        super();
        this.handler = messageHandler;
        this.msg = message;
    }

    @Override
    public void run() {
        MessageHandler.handleMessageImpl(handler, msg);
    }
}
