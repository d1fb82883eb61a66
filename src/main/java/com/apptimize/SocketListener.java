package com.apptimize;

// Told by the ConnectionHost when the socket may be opened.
interface SocketListener {
    void onAvailable();
}
