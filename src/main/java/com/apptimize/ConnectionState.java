package com.apptimize;

// State of WebSocketConnection.
enum ConnectionState {
    // reconnect timer pending
    a,
    // disconnecting
    b,
    // closed / idle
    c,
    // connecting: open requested
    d,
    e,
    // socket opening
    f,
    // connected
    g
}
