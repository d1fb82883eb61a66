/*
 * Speaks the WebSocket protocol by hand over a java.net.Socket. connect() queues a step on the
 * single writer thread; that step records a new reader thread, shuts down the previous socket and
 * starts the reader. The reader connects, optionally wraps the socket in TLS with hostname
 * checking, performs the HTTP upgrade, then decodes frames and passes complete messages to the
 * ConnectionOptions callbacks. send() and close() queue their frames on the same writer, so frames
 * leave in call order. The lock guards the socket, the closing flag and the current reader shared
 * by these threads, and a reader that is no longer current reports nothing.
 */
package com.apptimize;

import android.util.Pair;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ProtocolException;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * The SDK's WebSocket client over a plain java.net.Socket (TLS for wss):
 * connect() connects and reads on its own thread, send() sends a binary frame,
 * close() closes. Writes and the close run in order on one worker thread.
 */
class SocketConnection implements WebSocket {
    static final String TAG = SocketConnection.class.getSimpleName();

    /**
     * This limit applies only to the TCP connect; no read timeout is set, so the reader blocks
     * until data, end of stream or a close arrives.
     */
    private static final int CONNECT_TIMEOUT_MS = 15000;

    /** Guards writes to the socket. */
    final Object lock = new Object();
    /** The connected socket; null until connected and after close. */
    Socket socket;
    final ConnectionOptions options;

    private final URI uri;
    private final List<Pair<String, String>> headers;
    /**
     * With core size 0, at most one thread and an unbounded queue, tasks run one at a time in
     * submission order. That order keeps frames whole and makes the close follow earlier sends.
     * The idle thread ends after 30 seconds.
     */
    private final ThreadPoolExecutor writer = new ThreadPoolExecutor(0, 1, 30, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>());
    /**
     * Set by close() or by a close frame from the peer, and cleared by each connect(); send
     * refuses while it is set.
     */
    private boolean closing;
    /** The reader thread of the latest connect(); an older reader reports nothing. */
    private Thread reader;

    SocketConnection(URI uri, ConnectionOptions options, List<Pair<String, String>> headers) {
        this.uri = uri;
        this.options = options;
        this.headers = headers;
    }

    /**
     * Connects (again) on a new reader thread, started from the writer queue: the writes and the close
     * queued for the previous connection reach its socket first; a socket still open is closed, and its
     * reader, replaced, reports nothing.
     */
    @Override
    public void connect() {
        final Thread next = new Thread(new Runnable() {
            @Override
            public void run() {
                connectAndRead();
            }
        }, TAG);
        // A daemon thread, so a blocked read does not keep the process alive.
        next.setDaemon(true);
        writer.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    // Runs on the writer thread after anything queued earlier, so a close() called
                    // before this connect() still sends its frame and closes its socket first.
                    closing = false;
                    reader = next;
                }
                // Runs inline, before next.start(), so the old socket is shut before the new
                // reader opens one. The old reader, no longer current, then fails quietly.
                new CloseStreamTask(SocketConnection.this).run();
                next.start();
            }
        });
    }

    /** Sends the payload as one binary frame. */
    @Override
    public void send(byte[] payload) throws IOException {
        synchronized (lock) {
            // A send before the reader has stored a socket, or after a close, fails at once
            // instead of being queued.
            if (socket == null || closing) {
                throw new IOException("Not connected");
            }
        }
        writer.execute(new SocketWriteTask(this, Codec.frame(Codec.OP_BINARY, payload)));
    }

    /** Sends a close frame, then closes the socket. */
    @Override
    public void close() {
        synchronized (lock) {
            // Repeated close() calls queue nothing more.
            if (closing) {
                return;
            }
            closing = true;
        }
        // An empty payload gives a close frame without a status code. The socket is closed only
        // after this frame is written, because both tasks run in order on the writer.
        writer.execute(new SocketWriteTask(this, Codec.frame(Codec.OP_CLOSE, new byte[0])));
        writer.execute(new CloseStreamTask(this));
    }

    /** True when a close was asked or a newer connect() replaced the calling reader: it reports no failure. */
    private boolean isClosing() {
        synchronized (lock) {
            // A reader replaced by a later connect() counts as closing, so its errors and its end
            // are not reported.
            return closing || reader != Thread.currentThread();
        }
    }

    private void connectAndRead() {
        boolean opened = false;
        Socket current = null;
        try {
            boolean secure = "wss".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme());
            String host = uri.getHost();
            int port = uri.getPort() != -1 ? uri.getPort() : (secure ? 443 : 80);

            current = new Socket();
            // Stored before connecting so that a racing close() or connect() can reach this
            // socket. A reader that is already stale leaves without storing anything.
            synchronized (lock) {
                if (isClosing()) {
                    return;
                }
                socket = current;
            }
            current.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MS);
            if (secure) {
                // autoClose is true, so closing the TLS socket also closes the TCP socket beneath
                // it.
                SSLSocket ssl = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault())
                        .createSocket(current, host, port, true);
                SSLParameters parameters = ssl.getSSLParameters();
                // Turns on hostname verification against the server certificate, which the socket
                // factory does not do on its own.
                parameters.setEndpointIdentificationAlgorithm("HTTPS");
                ssl.setSSLParameters(parameters);
                ssl.startHandshake();
                current = ssl;
                synchronized (lock) {
                    // The same staleness check runs after the slow handshake. After it, the TLS
                    // wrapper replaces the plain socket, so later writes are encrypted.
                    if (isClosing()) {
                        ssl.close();
                        return;
                    }
                    socket = ssl;
                }
            }

            InputStream input = current.getInputStream();
            HashMap<String, List<String>> responseHeaders = handshake(current, input, host, port, secure);
            // Set only once the upgrade succeeds, so onClosed is reported only for connections
            // that actually opened.
            opened = true;
            options.onOpened(responseHeaders);
            options.onReadyToSend();
            // Blocks until a close frame, end of stream or an error.
            readMessages(input);
        } catch (IOException | RuntimeException e) {
            // Only a current connection that is not closing reports failures; errors caused by our
            // own close or by a newer connect stay silent.
            if (!isClosing()) {
                options.onFailure(e);
            }
        } finally {
            boolean replaced;
            synchronized (lock) {
                // Clears the shared reference only if it still points at this reader's socket,
                // never at one stored by a newer connection.
                if (socket == current) {
                    socket = null;
                }
                replaced = reader != Thread.currentThread();
            }
            if (current != null) {
                try {
                    current.close();
                } catch (IOException e) {
                    Logger.debug(TAG, "Close failed", e);
                }
            }
            // onClosed follows onOpened at most once and only for the current reader. A failure
            // after opening gives onFailure and then onClosed.
            if (opened && !replaced) {
                options.onClosed();
            }
        }
    }

    /** Writes the upgrade request and checks the server's answer (RFC 6455 section 4). */
    private HashMap<String, List<String>> handshake(Socket current, InputStream input, String host, int port,
            boolean secure) throws IOException {
        String key = Codec.newKey();
        String path = uri.getRawPath() == null || uri.getRawPath().isEmpty() ? "/" : uri.getRawPath();
        if (uri.getRawQuery() != null) {
            path += "?" + uri.getRawQuery();
        }
        // The port is added to Host only when it is not the scheme's default; for example, port
        // 8080 gives "Host: h:8080".
        boolean defaultPort = port == (secure ? 443 : 80);
        StringBuilder request = new StringBuilder();
        request.append("GET ").append(path).append(" HTTP/1.1\r\n");
        request.append("Host: ").append(host).append(defaultPort ? "" : ":" + port).append("\r\n");
        request.append("Upgrade: websocket\r\n");
        request.append("Connection: Upgrade\r\n");
        // A fresh key is made for each handshake; the server must answer with the accept value
        // derived from it, checked below.
        request.append("Sec-WebSocket-Key: ").append(key).append("\r\n");
        request.append("Sec-WebSocket-Version: 13\r\n");
        // Caller headers follow the required ones unchanged, so a repeated name is sent twice
        // rather than replaced.
        if (headers != null) {
            for (Pair<String, String> header : headers) {
                request.append(header.first).append(": ").append(header.second).append("\r\n");
            }
        }
        request.append("\r\n");
        // The request is written under the lock, like other socket writes, so no frame can
        // interleave with it.
        synchronized (lock) {
            OutputStream output = current.getOutputStream();
            output.write(request.toString().getBytes(StandardCharsets.UTF_8));
            output.flush();
        }

        // Only status 101 is accepted; a null status means the first line did not parse.
        StatusLine status = StatusLine.parse(readLine(input));
        if (status == null || status.statusCode != 101) {
            throw new ProtocolException("WebSocket upgrade refused: " + status);
        }
        HashMap<String, List<String>> responseHeaders = new HashMap<String, List<String>>();
        String line;
        // Headers end at the first empty line. Names are lower-cased, and a repeated name collects
        // several values.
        while (!(line = readLine(input)).isEmpty()) {
            int colon = line.indexOf(':');
            // A colon at index 0 means an empty header name, which is rejected like a line without
            // a colon.
            if (colon <= 0) {
                throw new ProtocolException("Bad header line: " + line);
            }
            String name = line.substring(0, colon).trim().toLowerCase(Locale.US);
            List<String> values = responseHeaders.get(name);
            if (values == null) {
                values = new ArrayList<String>();
                responseHeaders.put(name, values);
            }
            values.add(line.substring(colon + 1).trim());
        }
        List<String> accept = responseHeaders.get("sec-websocket-accept");
        // The check passes when any value of the header equals the accept value computed for this
        // key.
        if (accept == null || !accept.contains(Codec.acceptFor(key))) {
            throw new ProtocolException("Bad Sec-WebSocket-Accept");
        }
        return responseHeaders;
    }

    /** Reads messages until the peer closes; answers pings and close frames. */
    private void readMessages(InputStream input) throws IOException {
        // Collects the payloads of a fragmented message; messageOpcode -1 means no message is in
        // progress.
        ByteArrayOutputStream fragments = new ByteArrayOutputStream();
        int messageOpcode = -1;
        while (true) {
            Codec.Frame frame = Codec.readFrame(input);
            switch (frame.opcode) {
                case Codec.OP_PING:
                    // The pong echoes the ping's payload and is queued on the writer so it cannot
                    // split another frame.
                    writer.execute(new SocketWriteTask(this, Codec.frame(Codec.OP_PONG, frame.payload)));
                    break;
                case Codec.OP_PONG:
                    break;
                case Codec.OP_CLOSE:
                    // Answer the peer's close (echoing its status code), then end.
                    synchronized (lock) {
                        // A close frame is answered only when this side has not started closing,
                        // since close() already queued its own. The answer is written directly
                        // because the reader returns next and finally closes the socket.
                        boolean answer = !closing && socket != null;
                        closing = true;
                        if (answer) {
                            // Echoes the peer's two-byte status code and drops any reason text; a
                            // payload shorter than two bytes gives an empty close frame.
                            byte[] status = frame.payload.length >= 2
                                    ? new byte[] { frame.payload[0], frame.payload[1] } : new byte[0];
                            socket.getOutputStream().write(Codec.frame(Codec.OP_CLOSE, status));
                        }
                    }
                    return;
                case Codec.OP_TEXT:
                case Codec.OP_BINARY:
                case Codec.OP_CONTINUATION:
                    // A new text or binary frame starts a message and discards any unfinished one.
                    // A continuation with no message started is a protocol error.
                    if (frame.opcode != Codec.OP_CONTINUATION) {
                        messageOpcode = frame.opcode;
                        fragments.reset();
                    } else if (messageOpcode == -1) {
                        throw new ProtocolException("Continuation without a message");
                    }
                    fragments.write(frame.payload, 0, frame.payload.length);
                    // fin marks the last fragment. For example, TEXT(fin=false, "ab") then
                    // CONTINUATION(fin=true, "c") delivers "abc" once.
                    if (frame.fin) {
                        byte[] message = fragments.toByteArray();
                        fragments.reset();
                        if (messageOpcode == Codec.OP_TEXT) {
                            options.onTextMessage(new String(message, StandardCharsets.UTF_8));
                        } else {
                            options.onBinaryMessage(message);
                        }
                        messageOpcode = -1;
                    }
                    break;
                default:
                    // The exception ends the reader and reaches onFailure unless the connection is
                    // closing.
                    throw new ProtocolException("Unknown opcode " + frame.opcode);
            }
        }
    }

    /** One CRLF-terminated line of the handshake response, without buffering past it. */
    private static String readLine(InputStream input) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        // Reads one byte at a time so nothing past the line is consumed, and frame reading then
        // starts exactly at the first frame byte.
        while ((c = input.read()) != -1) {
            if (c == '\n') {
                byte[] bytes = line.toByteArray();
                // Strips a trailing CR, so both CRLF and a bare LF end a line.
                int length = bytes.length > 0 && bytes[bytes.length - 1] == '\r' ? bytes.length - 1 : bytes.length;
                return new String(bytes, 0, length, StandardCharsets.UTF_8);
            }
            line.write(c);
        }
        // End of stream before a newline fails the handshake.
        throw new java.io.EOFException("Connection closed during handshake");
    }
}
