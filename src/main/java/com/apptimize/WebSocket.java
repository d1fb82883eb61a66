package com.apptimize;

import java.io.IOException;

// A client WebSocket (SocketConnection).
interface WebSocket {
    // Closes the socket.
    void close();

    // Sends the payload as one binary frame.
    void send(byte[] payload) throws IOException;

    // Opens the socket (handshake); events go to the WebSocketEventHandler.
    void connect();
}
