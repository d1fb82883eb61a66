package com.apptimize;

import android.util.Pair;

import java.net.URI;
import java.util.List;

/**
 * Creates SocketConnection instances
 */
class ConnectionFactory implements ConnectionSource {
    final ConnectionHost host;

    ConnectionFactory(ConnectionHost host) {
        this.host = host;
    }

    /**
     * Returns new Connection instance on each call.
     */
    @Override
    public Connection createConnection(URI uri, ConnectionOptions options, List<Pair<String, String>> headers) {
        return new SocketConnection(uri, options, headers);
    }
}
