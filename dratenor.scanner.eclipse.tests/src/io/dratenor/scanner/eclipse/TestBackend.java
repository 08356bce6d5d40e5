/*
 * Runs a JDK HttpServer on a free loopback port, with one context at "/" whose handler records
 * each request and answers from a route map keyed "METHOD /path". Tests add routes with answer,
 * either a fixed status and body or a function of the request. They then check traffic through
 * requests(). Lookups ignore the query string. Both collections are concurrent, because the server
 * thread writes them while the test thread reads.
 */
package io.dratenor.scanner.eclipse;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/** Test-only HTTP responder: answers each "METHOD /path" as the test says and records every request. */
public final class TestBackend implements AutoCloseable {

    /** One recorded request. */
    public record Request(String method, String path, String query, Map<String, String> headers, String body) {
        public JsonObject json() {
            // Parses the body as a JSON object. An empty or non-object body, as on GET requests,
            // throws.
            return JsonParser.parseString(body).getAsJsonObject();
        }
    }

    /** One answer: HTTP status and JSON body. */
    public record Answer(int status, String body) {}

    private final HttpServer server;
    /**
     * put replaces any route already stored for the same key, so the last registration wins.
     */
    private final Map<String, Function<Request, Answer>> routes = new ConcurrentHashMap<>();
    private final List<Request> requests = new CopyOnWriteArrayList<>();

    public TestBackend() throws IOException {
        // Port 0 lets the system pick a free port, and a backlog of 0 means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        // The URL says "localhost" while the server binds 127.0.0.1.
        return "http://localhost:" + server.getAddress().getPort();
    }

    public TestBackend answer(String methodAndPath, int status, String body) {
        return answer(methodAndPath, r -> new Answer(status, body));
    }

    public TestBackend answer(String methodAndPath, Function<Request, Answer> answer) {
        routes.put(methodAndPath, answer);
        return this;
    }

    /** The requests received for "METHOD /path". */
    public List<Request> requests(String methodAndPath) {
        // Compares method and path only, so "GET /api/v1/scans" also matches a request with
        // "?limit=100".
        return requests.stream().filter(r -> (r.method() + " " + r.path()).equals(methodAndPath)).toList();
    }

    private void handle(HttpExchange ex) throws IOException {
        Map<String, String> headers = new ConcurrentHashMap<>();
        // Header names are lower-cased and only the first value of each header is kept.
        ex.getRequestHeaders().forEach((k, v) -> headers.put(k.toLowerCase(), v.get(0)));
        Request r = new Request(ex.getRequestMethod(), ex.getRequestURI().getPath(), ex.getRequestURI().getQuery(),
                headers, new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        requests.add(r);
        Function<Request, Answer> route = routes.get(r.method() + " " + r.path());
        // A request with no matching route gets 404 with the message "no route".
        Answer a = route == null ? new Answer(404, "{\"message\":\"no route\"}") : route.apply(r);
        byte[] bytes = a.body().getBytes(StandardCharsets.UTF_8);
        // A length of -1 tells HttpExchange there is no response body, as for the 204 cancel
        // answer. Otherwise the exact byte count is sent.
        ex.sendResponseHeaders(a.status(), bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) ex.getResponseBody().write(bytes);
        ex.close();
    }

    @Override
    public void close() {
        // Stops at once, with no delay for exchanges still running.
        server.stop(0);
    }
}
