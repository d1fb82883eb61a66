// Stand-in for the SDK's back-end server (HTTP), used by the tests and the example.
// It answers only from what a test handed it (config, images) or what the SDK posted
// (GUID requests, results), keeps every request, and answers 404 for anything else.
package com.apptimize.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class BackendStub implements AutoCloseable {
    /**
     * The SDK's one back-end URL: the config download (ApiClient.request's GET) and the results upload
     * (FeatureService: POST of the results JSON with the events, only the 2xx status is read).
     */
    public static final String CONFIG_PATH = "/config";
    /** GUID request (ApiClient.requestGuid: POST {"appId","guid"}, reads "guid" of the reply). */
    public static final String GUID_PATH = "/guid";

    private static final Pattern APP_ID = Pattern.compile("\"appId\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");

    /** One request as received: method, path (without query), query (or null), headers, body. */
    public record Request(String method, String path, String query, Map<String, List<String>> headers, byte[] body) {
        public String bodyText() {
            return new String(body, StandardCharsets.UTF_8);
        }

        /** First value of a header (names compared ignoring case), or null. */
        public String header(String name) {
            for (Map.Entry<String, List<String>> e : headers.entrySet()) {
                if (e.getKey() != null && e.getKey().equalsIgnoreCase(name) && !e.getValue().isEmpty()) {
                    return e.getValue().get(0);
                }
            }
            return null;
        }
    }

    private final HttpServer server;
    private final List<Request> requests = new ArrayList<>();
    private final Map<String, byte[]> images = new ConcurrentHashMap<>();
    private final Map<String, String> guids = new ConcurrentHashMap<>();
    private volatile String configJson;
    private volatile Map<String, String> configHeaders = Collections.emptyMap();

    private BackendStub(HttpServer server) {
        this.server = server;
    }

    public static BackendStub start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        BackendStub stub = new BackendStub(server);
        server.createContext("/", stub::handle);
        server.start();
        return stub;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public String configUrl() {
        return url() + CONFIG_PATH;
    }

    public String guidUrl() {
        return url() + GUID_PATH;
    }

    /** The config answered at CONFIG_PATH, with these extra response headers (null: none). */
    public void setConfig(String json, Map<String, String> headers) {
        configHeaders = headers == null ? Collections.emptyMap() : new LinkedHashMap<>(headers);
        configJson = json;
    }

    /** Bytes answered for GETs of path (e.g. "/images/a.png"); returns the full URL of the image. */
    public String putImage(String path, byte[] bytes) {
        images.put(path, bytes.clone());
        return url() + path;
    }

    /** The GUID handed out for appId so far, or null. */
    public String guid(String appId) {
        return guids.get(appId);
    }

    /** Every request received so far, in order. */
    public List<Request> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    /** The first request (received before or within timeoutMs) that matches, or null. */
    public Request awaitRequest(Predicate<Request> match, long timeoutMs) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMs;
        synchronized (requests) {
            while (true) {
                for (Request r : requests) {
                    if (match.test(r)) {
                        return r;
                    }
                }
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) {
                    return null;
                }
                requests.wait(left);
            }
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            byte[] body = exchange.getRequestBody().readAllBytes();
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getRawPath();
            Map<String, List<String>> headers = new LinkedHashMap<>();
            exchange.getRequestHeaders().forEach((k, v) -> headers.put(k, List.copyOf(v)));
            synchronized (requests) {
                requests.add(new Request(method, path, exchange.getRequestURI().getRawQuery(),
                        Collections.unmodifiableMap(headers), body));
                requests.notifyAll();
            }
            String config = configJson;
            if (path.equals(CONFIG_PATH) && method.equals("POST")) {
                reply(exchange, 204, null, null); // the results, kept in requests()
            } else if (path.equals(CONFIG_PATH) && config != null) {
                configHeaders.forEach((k, v) -> exchange.getResponseHeaders().set(k, v));
                reply(exchange, 200, "application/json; charset=utf-8", config.getBytes(StandardCharsets.UTF_8));
            } else if (path.equals(GUID_PATH) && method.equals("POST")) {
                Matcher m = APP_ID.matcher(new String(body, StandardCharsets.UTF_8));
                if (!m.find()) {
                    reply(exchange, 400, null, null);
                    return;
                }
                String guid = guids.computeIfAbsent(m.group(1), k -> UUID.randomUUID().toString());
                byte[] json = ("{\"guid\":\"" + guid + "\"}").getBytes(StandardCharsets.UTF_8);
                reply(exchange, 200, "application/json; charset=utf-8", json);
            } else if (method.equals("GET") && images.containsKey(path)) {
                reply(exchange, 200, "application/octet-stream", images.get(path));
            } else {
                reply(exchange, 404, null, null);
            }
        }
    }

    // The JDK server adds a Date header (its own clock) to every answer.
    private static void reply(HttpExchange exchange, int code, String type, byte[] bytes) throws IOException {
        if (type != null) {
            exchange.getResponseHeaders().set("Content-Type", type);
        }
        boolean empty = bytes == null || bytes.length == 0;
        exchange.sendResponseHeaders(code, empty ? -1 : bytes.length);
        if (!empty) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
    }
}
