/*
 * MessengerClient whose report, sendMessage and onReplyMessage do nothing, while getMessenger
 * lazily creates one Messenger and returns that same instance on every later call.
 */
package com.apptimize;

import android.os.Handler;
import android.os.Message;
import android.os.Messenger;

public class MessengerStub extends MessengerClient {


    @Override
    public Messenger getMessenger() {
        if (messenger == null) {
            // new Handler() binds to the Looper of the thread making the first call.
            messenger = new Messenger(new Handler());
        }
        return messenger;
    }

    @Override
    public void report(String data, long startTime) {

    }

    @Override
    public void sendMessage(Message message) {

    }

    @Override
    public void onReplyMessage(Message replyMessage) {

    }

    private Messenger messenger = null;

}
