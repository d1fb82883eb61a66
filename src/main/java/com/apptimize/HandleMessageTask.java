/*
 * Hands the stored Message to MessageHandler.handleMessageImpl on the thread that executes this
 * task.
 */
package com.apptimize;

import android.os.Message;

class HandleMessageTask extends BaseTask {
    final MessageHandler handler;
    final Message msg;

    HandleMessageTask(MessageHandler messageHandler, Message message) {
        super();
        this.handler = messageHandler;
        this.msg = message;
    }

    @Override
    public void run() {
        MessageHandler.handleMessageImpl(handler, msg);
    }
}
