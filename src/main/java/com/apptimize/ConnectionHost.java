package com.apptimize;

/**
 * Host of the live-preview socket connections.
 */
class ConnectionHost {
    private SocketListener listener;

    // Keeps the listener to tell when its socket may open (WebSocketConnection.openConnection).
    synchronized void a(SocketListener listener) {
        this.listener = listener;
    }

    // Start: the socket may open now.
    void a() {
        SocketListener current;
        synchronized (this) {
            current = listener;
        }
        if (current != null) {
            current.onAvailable();
        }
    }

    // Stop: forget the listener (WebSocketConnection.stopConnection).
    synchronized void d() {
        listener = null;
    }
}
