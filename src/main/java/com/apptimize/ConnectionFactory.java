/*
 * Creates socket connections: create turns the requested protocols into headers and hands the
 * event handler, as the connection options, to createConnection, which builds a new
 * SocketConnection on every call.
 */
package com.apptimize;

import android.text.TextUtils;
import android.util.Pair;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * Creates SocketConnection instances
 */
class ConnectionFactory implements ConnectionSource, WebSocketFactory {
    final ConnectionHost host;

    ConnectionFactory(ConnectionHost host) {
        this.host = host;
    }

    /**
     * Returns new Connection instance on each call.
     */
    @Override
    public SocketConnection createConnection(URI uri, ConnectionOptions options, List<Pair<String, String>> headers) {
        return new SocketConnection(uri, options, headers);
    }

    @Override
    public WebSocket create(URI uri, WebSocketEventHandler handler, List<String> protocols) {
        List<Pair<String, String>> headers = new ArrayList<Pair<String, String>>();
        if (!protocols.isEmpty()) {
            // Protocols are joined with a comma and a space, so chat and v2 become one header
            // value "chat, v2"; an empty list sends no such header.
            headers.add(new Pair<String, String>("Sec-WebSocket-Protocol", TextUtils.join(", ", protocols)));
        }
        return createConnection(uri, handler, headers);
    }
}
