/*
 * Abstract client side of an Android Messenger channel: it exposes its Messenger, sends messages,
 * receives replies and reports data with a start time.
 */
package com.apptimize;

import android.os.Message;
import android.os.Messenger;

// Client side of the SDK's IPC Messenger.
public abstract class MessengerClient {
    public abstract Messenger getMessenger();

    public abstract void report(String data, long startTime);

    public abstract void sendMessage(Message message);

    public abstract void onReplyMessage(Message replyMessage);
}
