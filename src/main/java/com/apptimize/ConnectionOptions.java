package com.apptimize;

import java.util.HashMap;
import java.util.List;

/**
 * Listener of a SocketConnection (the WebSocket client's events).
 */
interface ConnectionOptions {
    /** Handshake accepted; the response headers (names lower-case). */
    void onOpened(HashMap<String, List<String>> headers);

    /** Frames may be sent from now on. */
    void onReadyToSend();

    void onTextMessage(String message);

    void onBinaryMessage(byte[] message);

    /** An opened connection has ended (by either side). */
    void onClosed();

    /** An I/O error not caused by closing the connection. */
    void onFailure(Exception ex);
}
