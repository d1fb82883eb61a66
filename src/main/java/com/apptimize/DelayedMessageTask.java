/*
 * Carries one Message to the handler's handleMessageImpl when run, so the handling can be
 * scheduled like any other task.
 */
package com.apptimize;

import android.os.Message;

class DelayedMessageTask extends BaseTask {
  final MessageHandler handler;
  final Message msg;

  DelayedMessageTask(final MessageHandler handler, final Message msg) {
    this.handler = handler;
    this.msg = msg;
  }

  @Override
  public void run() {
    handler.handleMessageImpl(msg);
  }
}
