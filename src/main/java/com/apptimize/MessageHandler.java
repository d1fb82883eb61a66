package com.apptimize;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.os.RemoteException;

import org.json.JSONException;
import org.json.JSONObject;

// Acts on the SDK's control and IPC Messages for this process (delivered through StateHandler and
// ControlHandler): the live session, the synced state's checksum, and SDK shutdown.
class MessageHandler {
    static final String TAG = MessageHandler.class.getSimpleName();

    // Message.what of the control messages.
    static final int UPDATE = 1;
    static final int SYNC = 2;
    static final int REQUEST = 3;
    static final int RESPONSE = 4;
    static final int RESULT = 5;
    static final int SHUTDOWN = 6;

    // Keys of the message data.
    static final String KEY_JSON = "json";
    static final String KEY_TEXT = "text";
    static final String KEY_NAME = "name";
    static final String KEY_CHECKSUM = "checksum";

    final Context context;
    final ErrorReporter errorReporter;
    private final ConfigSource config;
    private final BitmapSource state;
    RealtimeSession session;
    volatile boolean disabled;

    MessageHandler(ConfigSource config, BitmapSource state, RealtimeSession session) {
        this.config = config;
        this.context = config.getContext();
        this.errorReporter = config.getErrorReporter();
        this.state = state;
        this.session = session;
    }

    static void handleMessageImpl(MessageHandler handler, Message message) {
        handler.handleMessageImpl(message);
    }

    // Handles one control message.
    void handleMessageImpl(Message message) {
        switch (message.what) {
            case UPDATE:
                handleUpdate(message);
                break;
            case SYNC:
                handleSync(message);
                break;
            case REQUEST:
                handleRequest(message);
                break;
            case RESPONSE:
                handleResponse(message);
                break;
            case RESULT:
                handleResult(message);
                break;
            case SHUTDOWN:
                handleShutdown();
                break;
            default:
                Logger.warn(TAG, "unknown message " + message.what);
                break;
        }
    }

    // Connects the live session (if it is allowed to run).
    void handleStart(Message message) {
        if (session != null) {
            session.flush();
        }
    }

    void handleStop(Message message) {
        if (session != null) {
            session.stop();
        }
    }

    void refresh() {
        if (session != null) {
            session.refresh();
        }
    }

    // A live-session message relayed from another process: handled as if it came from the server.
    void handleUpdate(Message message) {
        String json = message.getData().getString(KEY_JSON);
        if (session == null || json == null) {
            return;
        }
        try {
            session.handleMessage(new JSONObject(json), config);
        } catch (JSONException e) {
            Logger.error(TAG, "bad update message", e);
        }
    }

    // Another process announces its state checksum.
    void handleSync(Message message) {
        compareChecksum(message.getData());
    }

    // Another process asks for this process's state checksum: reply with RESPONSE.
    void handleRequest(Message message) {
        if (message.replyTo == null) {
            return;
        }
        Message reply = Message.obtain(null, RESPONSE);
        reply.getData().putString(KEY_NAME, state.getClass().getSimpleName());
        reply.getData().putLong(KEY_CHECKSUM, state.checksum());
        try {
            message.replyTo.send(reply);
        } catch (RemoteException e) {
            Logger.warn(TAG, "reply failed", e);
        }
    }

    void handleResponse(Message message) {
        compareChecksum(message.getData());
    }

    // A text result from another process, sent to the live session.
    void handleResult(Message message) {
        String text = message.getData().getString(KEY_TEXT);
        if (session != null && text != null) {
            session.sendMessageText(text);
        }
    }

    void handleShutdown() {
        if (session != null) {
            session.stop();
        }
    }

    // On a checksum that differs from this process's: report the mismatch and reload the state.
    private void compareChecksum(Bundle data) {
        if (!data.containsKey(KEY_CHECKSUM)) {
            return;
        }
        long theirs = data.getLong(KEY_CHECKSUM);
        long mine = state.checksum();
        if (theirs != mine) {
            new ChecksumMismatchTask(this, data.getString(KEY_NAME), theirs, mine).run();
            state.load();
        }
    }
}
