/*
 * Passes one Message to the handler's handleMessageImpl when run, so message handling can be
 * queued as a task; it behaves like DelayedMessageTask.
 */
package com.apptimize;

import android.os.Message;

class MessageDispatchTask extends BaseTask {
  final MessageHandler handler;
  final Message msg;

  MessageDispatchTask(final MessageHandler handler, final Message msg) {
    this.handler = handler;
    this.msg = msg;
  }

  @Override
  public void run() {
    handler.handleMessageImpl(msg);
  }
}
