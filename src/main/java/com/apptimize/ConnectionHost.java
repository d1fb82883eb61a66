package com.apptimize;

/**
 * Host of the live-preview socket connections.
 */
class ConnectionHost {
    private SocketListener listener;

    // Keeps the listener to tell when its socket may open (WebSocketConnection.openConnection).
    synchronized void setListener(SocketListener listener) {
        this.listener = listener;
    }

    // Start: the socket may open now.
    void start() {
        SocketListener current;
        synchronized (this) {
            current = listener;
        }
        if (current != null) {
            current.onAvailable();
        }
    }

    // Stop: forget the listener (WebSocketConnection.stopConnection).
    synchronized void stop() {
        listener = null;
    }
}
