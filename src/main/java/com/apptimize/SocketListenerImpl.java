package com.apptimize;

// Opens the connection's socket when the host says it may.
class SocketListenerImpl implements SocketListener {
    final WebSocketConnection connection;

    SocketListenerImpl(WebSocketConnection connection) {
        this.connection = connection;
    }

    @Override
    public void onAvailable() {
        connection.onClosed();
    }
}
