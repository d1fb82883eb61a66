package com.apptimize;

import java.net.URI;
import java.util.List;

// Makes a client WebSocket for the URI whose events go to the handler (ConnectionFactory).
interface WebSocketFactory {
    WebSocket create(URI uri, WebSocketEventHandler handler, List<String> protocols);
}
