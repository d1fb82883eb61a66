/*
 * Factory of a SocketConnection for a URI, a listener and extra handshake headers.
 */
package com.apptimize;

import android.util.Pair;

import java.net.URI;
import java.util.List;

interface ConnectionSource {
    SocketConnection createConnection(URI uri, ConnectionOptions options, List<Pair<String, String>> headers);
}
