// Stand-in for the SDK's live-preview peer (the WebSocket server the SDK's own client,
// SocketConnection, connects to), used by the tests and the example. It sends only what a
// test asks it to send and keeps every message the SDK sends.
package com.apptimize.stubs;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.java_websocket.WebSocket;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

public final class PeerStub implements AutoCloseable {
    private final Server server = new Server();
    private final Set<WebSocket> clients = new HashSet<>();
    private final List<String> received = new ArrayList<>();
    private final List<String> paths = new ArrayList<>();
    private final CountDownLatch started = new CountDownLatch(1);
    private volatile Exception startError;

    private PeerStub() {
    }

    public static PeerStub start() throws Exception {
        PeerStub stub = new PeerStub();
        stub.server.setReuseAddr(true);
        stub.server.start();
        if (!stub.started.await(10, TimeUnit.SECONDS) || stub.startError != null) {
            stub.close();
            throw new IllegalStateException("peer stub did not start", stub.startError);
        }
        return stub;
    }

    /** Any path is accepted; this one is what the tests and the example hand the SDK. */
    public String url() {
        return "ws://127.0.0.1:" + server.getPort() + "/";
    }

    /** Sends text to every connected client; returns how many got it. */
    public int send(String text) {
        List<WebSocket> targets;
        synchronized (clients) {
            targets = new ArrayList<>(clients);
        }
        int sent = 0;
        for (WebSocket client : targets) {
            if (client.isOpen()) {
                client.send(text);
                sent++;
            }
        }
        return sent;
    }

    /** Every message the clients sent (binary frames read as UTF-8), in order. */
    public List<String> received() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    /** The first message (received before or within timeoutMs) that matches, or null. */
    public String awaitMessage(Predicate<String> match, long timeoutMs) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMs;
        synchronized (received) {
            while (true) {
                for (String message : received) {
                    if (match.test(message)) {
                        return message;
                    }
                }
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) {
                    return null;
                }
                received.wait(left);
            }
        }
    }

    /** True when a client is connected now or connects within timeoutMs. */
    public boolean awaitConnection(long timeoutMs) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMs;
        synchronized (clients) {
            while (clients.isEmpty()) {
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) {
                    return false;
                }
                clients.wait(left);
            }
            return true;
        }
    }

    /** How many connections were opened so far (grows on each reconnect). */
    public int connectionCount() {
        synchronized (clients) {
            return paths.size();
        }
    }

    /** The request path of each connection's handshake, in order. */
    public List<String> paths() {
        synchronized (clients) {
            return new ArrayList<>(paths);
        }
    }

    /** Drops every connection without a close handshake, as a lost network would. */
    public void dropClients() {
        List<WebSocket> targets;
        synchronized (clients) {
            targets = new ArrayList<>(clients);
            clients.clear();
        }
        for (WebSocket client : targets) {
            client.closeConnection(CloseFrame.ABNORMAL_CLOSE, "dropped by PeerStub");
        }
    }

    @Override
    public void close() {
        try {
            server.stop(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void keep(String message) {
        synchronized (received) {
            received.add(message);
            received.notifyAll();
        }
    }

    private final class Server extends WebSocketServer {
        Server() {
            super(new InetSocketAddress("127.0.0.1", 0));
        }

        @Override
        public void onStart() {
            started.countDown();
        }

        @Override
        public void onOpen(WebSocket conn, ClientHandshake handshake) {
            synchronized (clients) {
                clients.add(conn);
                paths.add(handshake.getResourceDescriptor());
                clients.notifyAll();
            }
        }

        @Override
        public void onClose(WebSocket conn, int code, String reason, boolean remote) {
            synchronized (clients) {
                clients.remove(conn);
            }
        }

        @Override
        public void onMessage(WebSocket conn, String message) {
            keep(message);
        }

        @Override
        public void onMessage(WebSocket conn, ByteBuffer message) {
            keep(StandardCharsets.UTF_8.decode(message).toString());
        }

        @Override
        public void onError(WebSocket conn, Exception ex) {
            if (conn == null) { // the server itself failed (e.g. could not bind)
                startError = ex;
                started.countDown();
            }
        }
    }
}
