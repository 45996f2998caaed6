/*
 * Runs an HTTP server on loopback that handles each request in one of two ways, chosen by its
 * path: it forwards the request to a local backend port, or it serves a file from the
 * installation's frontend directory. start binds the server with a virtual-thread executor, and
 * handle sends each exchange to either proxy or serveStatic. stop shuts both the server and the
 * executor down. The two lifecycle methods are synchronized and share the server and executor
 * fields, while isReady reads the server field without the lock. waitUntilReady belongs after
 * start: it polls the running server over HTTP until the app page and every packaged .wasm asset
 * answer correctly.
 */
package com.alderia.community.dist.runtime;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Stream;

/**
 * Serves Community's packaged frontend and proxies API requests to the backend.
 */
public final class FrontendServer {

    /**
     * Path roots sent to the backend. A path matches a root only when it equals the root or
     * continues with a slash, so /api and /api/x are proxied but /apis is served as a static file.
     */
    private static final Set<String> PROXY_PREFIXES = Set.of(
            "/api",
            "/actuator",
            "/health-status",
            "/logout",
            "/app/swagger-ui",
            "/app/api-docs"
    );

    /**
     * Lower-case names of hop-level headers that are left off the forwarded request.
     * copyRequestHeaders lower-cases each incoming name before the lookup, so every casing is
     * skipped. java.net.http rejects several of these as restricted headers, and passing them
     * through would make the builder throw.
     */
    private static final Set<String> REQUEST_HEADERS_NOT_FORWARDED = Set.of(
            "connection",
            "content-length",
            "expect",
            "host",
            "transfer-encoding",
            "upgrade"
    );

    private final InstallationLayout installationLayout;
    /**
     * Used only for proxied calls. Its 5-second connect timeout limits the time spent reaching the
     * backend, while each proxied request sets its own overall timeout.
     */
    private final HttpClient httpClient;
    /**
     * Non-null only while the server runs. start uses it to turn repeat calls into no-ops, and
     * isReady reads it without locking, which is why it is volatile.
     */
    private volatile HttpServer httpServer;
    private volatile ExecutorService frontendExecutor;
    /**
     * Separate client for readiness probes, with a shorter 2-second connect timeout, so a failed
     * poll returns quickly.
     */
    private final HttpClient readinessClient = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(2))
            .build();

    public FrontendServer(InstallationLayout installationLayout) {
        this.installationLayout = installationLayout;
        this.httpClient = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(5))
                .build();
    }

    /**
     * A second call while running returns without rebinding, even if the ports differ. The backend
     * port is captured in the handler lambda, so a new backend port takes effect only after stop
     * and then start.
     */
    public synchronized void start(int frontendPort, int backendPort) {
        if (httpServer != null) {
            return;
        }
        // Fails before binding when index.html is absent, because serveStatic falls back to that
        // file for every path it cannot find.
        if (!Files.isRegularFile(installationLayout.frontendDirectory().resolve("index.html"))) {
            throw new IllegalStateException("Packaged Community frontend is missing.");
        }
        try {
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", frontendPort), 0);
            server.createContext("/", exchange -> handle(exchange, backendPort));
            frontendExecutor = Executors.newVirtualThreadPerTaskExecutor();
            server.setExecutor(frontendExecutor);
            server.start();
            // Set only after a successful start. If create fails to bind, both fields stay null
            // and a later start can try again.
            httpServer = server;
        } catch (IOException exception) {
            throw new IllegalStateException("Could not start packaged Community frontend server.", exception);
        }
    }

    /**
     * Waits up to one second for active exchanges, then interrupts any executor tasks still
     * running. Clearing both fields lets start run again, and calling this when nothing is running
     * does nothing.
     */
    public synchronized void stop() {
        HttpServer server = httpServer;
        if (server != null) {
            server.stop(1);
            httpServer = null;
        }
        ExecutorService executor = frontendExecutor;
        if (executor != null) {
            executor.shutdownNow();
            frontendExecutor = null;
        }
    }

    /**
     * Polls every 150 ms for up to 15 seconds, and a round passes only when both checks succeed.
     * Throws IllegalStateException on timeout, or on interruption after restoring the interrupt
     * flag.
     */
    public void waitUntilReady(int frontendPort) {
        Instant deadline = Instant.now().plusSeconds(15);
        while (Instant.now().isBefore(deadline)) {
            if (isReady(frontendPort) && wasmAssetsAreReady(frontendPort)) {
                return;
            }
            try {
                Thread.sleep(150);
            } catch (InterruptedException exception) {
                Thread.currentThread().interrupt();
                throw new IllegalStateException("Frontend readiness wait was interrupted.", exception);
            }
        }
        throw new IllegalStateException("AldeRia Community application URL did not become available.");
    }

    /**
     * Lists the packaged assets directory and fetches each .wasm file through the running server,
     * which also confirms that serveStatic sends it as application/wasm. An empty file, a status
     * other than 200, another Content-Type, an I/O error or an interruption each returns false. A
     * directory with no .wasm files returns true.
     */
    private boolean wasmAssetsAreReady(int frontendPort) {
        try (Stream<Path> assets = Files.list(installationLayout.frontendDirectory().resolve("assets"))) {
            List<Path> wasmAssets = assets
                    .filter(path -> path.getFileName().toString().endsWith(".wasm"))
                    .toList();
            for (Path wasmAsset : wasmAssets) {
                // A zero-length file counts as not ready, so polling goes on.
                if (Files.size(wasmAsset) == 0) {
                    return false;
                }
                // /app/assets/<name> is stripped back by serveStatic to assets/<name> under the
                // frontend root.
                HttpResponse<Void> response = readinessClient.send(
                        HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + frontendPort +
                                        "/app/assets/" + wasmAsset.getFileName()))
                                .timeout(Duration.ofSeconds(2))
                                .GET()
                                .build(),
                        HttpResponse.BodyHandlers.discarding());
                if (response.statusCode() != 200
                        || !"application/wasm".equalsIgnoreCase(response.headers()
                                .firstValue("Content-Type")
                                .orElse(""))) {
                    return false;
                }
            }
            return true;
        } catch (IOException exception) {
            return false;
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    /**
     * Returns false without sending a request when the server has not started. Otherwise it
     * returns true only if GET /app/ answers 200 within 2 seconds, and serveStatic maps /app/ to
     * index.html.
     */
    public boolean isReady(int frontendPort) {
        if (httpServer == null) {
            return false;
        }
        try {
            HttpResponse<Void> response = readinessClient.send(
                    HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + frontendPort + "/app/"))
                            .timeout(Duration.ofSeconds(2))
                            .GET()
                            .build(),
                    HttpResponse.BodyHandlers.discarding()
            );
            return response.statusCode() == 200;
        } catch (IOException exception) {
            return false;
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    private void handle(HttpExchange exchange, int backendPort) throws IOException {
        String path = exchange.getRequestURI().getPath();
        // getPath returns the decoded path, so the prefix test sees decoded characters, while
        // proxy forwards the raw path.
        if (PROXY_PREFIXES.stream().anyMatch(prefix -> path.equals(prefix) || path.startsWith(prefix + "/"))) {
            proxy(exchange, backendPort);
        } else {
            serveStatic(exchange, path);
        }
    }

    private void proxy(HttpExchange exchange, int backendPort) throws IOException {
        URI requestUri = exchange.getRequestURI();
        URI backendUri = URI.create("http://127.0.0.1:" + backendPort +
                requestUri.getRawPath() +
                (requestUri.getRawQuery() == null ? "" : "?" + requestUri.getRawQuery()));

        // GET, HEAD and OPTIONS go out with no body. Every other method streams the exchange body
        // without buffering it.
        HttpRequest.BodyPublisher bodyPublisher = hasRequestBody(exchange.getRequestMethod())
                ? HttpRequest.BodyPublishers.ofInputStream(exchange::getRequestBody)
                : HttpRequest.BodyPublishers.noBody();

        // The 10-minute timeout limits the wait for the backend's response. Exceeding it raises an
        // IOException subtype, which leads to the 502 below.
        HttpRequest.Builder requestBuilder = HttpRequest.newBuilder()
                .uri(backendUri)
                .timeout(Duration.ofMinutes(10))
                .method(exchange.getRequestMethod(), bodyPublisher);
        copyRequestHeaders(exchange.getRequestHeaders(), requestBuilder);

        try {
            HttpResponse<InputStream> response = httpClient.send(
                    requestBuilder.build(),
                    HttpResponse.BodyHandlers.ofInputStream()
            );
            // Response length 0 makes the exchange use chunked encoding, because the backend body
            // is streamed without a known size. This is why copyResponseHeaders drops the
            // backend's Content-Length and Transfer-Encoding.
            try (InputStream inputStream = response.body()) {
                copyResponseHeaders(response.headers().map(), exchange.getResponseHeaders());
                exchange.sendResponseHeaders(response.statusCode(), 0);
                try (OutputStream outputStream = exchange.getResponseBody()) {
                    inputStream.transferTo(outputStream);
                }
            }
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
            sendText(exchange, 503, "AldeRia Community API proxy was interrupted.");
        } catch (IOException exception) {
            sendText(exchange, 502, "AldeRia Community backend is not available.");
        }
    }

    private void serveStatic(HttpExchange exchange, String requestPath) throws IOException {
        // Maps /app/x to /x, so the frontend is served under /app as well as at the root, and /
        // becomes index.html. For example, /app/assets/main.js resolves to
        // <frontendRoot>/assets/main.js.
        String normalizedRequestPath = requestPath.startsWith("/app/")
                ? requestPath.substring("/app".length())
                : requestPath;
        String relativePath = normalizedRequestPath.equals("/")
                ? "index.html"
                : normalizedRequestPath.substring(1);
        Path frontendRoot = installationLayout.frontendDirectory().toAbsolutePath().normalize();
        // normalize collapses .. segments, so the startsWith check turns away with a 400 any
        // request that would resolve outside the frontend root.
        Path requestedFile = frontendRoot.resolve(relativePath).normalize();
        if (!requestedFile.startsWith(frontendRoot)) {
            sendText(exchange, 400, "Invalid path.");
            return;
        }
        // A missing file or a directory falls back to index.html with status 200, so paths such as
        // /app/settings load the single-page app.
        if (!Files.isRegularFile(requestedFile)) {
            requestedFile = frontendRoot.resolve("index.html");
        }

        exchange.getResponseHeaders().set("Content-Type", contentType(requestedFile));
        exchange.getResponseHeaders().set("Cache-Control", "no-store");
        exchange.getResponseHeaders().set("Pragma", "no-cache");
        long contentLength = Files.size(requestedFile);
        // The exact file size is declared as the length, so the whole file must then be written.
        exchange.sendResponseHeaders(200, contentLength);
        try (InputStream inputStream = Files.newInputStream(requestedFile);
             OutputStream outputStream = exchange.getResponseBody()) {
            inputStream.transferTo(outputStream);
        }
    }

    /**
     * Sends every value of a multi-valued header and keeps the incoming name's casing.
     */
    private static void copyRequestHeaders(Headers source, HttpRequest.Builder target) {
        for (Map.Entry<String, List<String>> entry : source.entrySet()) {
            String name = entry.getKey();
            if (REQUEST_HEADERS_NOT_FORWARDED.contains(name.toLowerCase(Locale.ROOT))) {
                continue;
            }
            for (String value : entry.getValue()) {
                target.header(name, value);
            }
        }
    }

    /**
     * Drops framing headers because the exchange sets its own framing. Other headers keep their
     * value lists and replace any entry with the same name.
     */
    private static void copyResponseHeaders(Map<String, List<String>> source, Headers target) {
        source.forEach((name, values) -> {
            if ("content-length".equalsIgnoreCase(name)
                    || "transfer-encoding".equalsIgnoreCase(name)
                    || "connection".equalsIgnoreCase(name)) {
                return;
            }
            target.put(name, values);
        });
    }

    /**
     * The comparison ignores case, and any other method, including unknown ones, is treated as
     * having a body.
     */
    private static boolean hasRequestBody(String method) {
        return !"GET".equalsIgnoreCase(method)
                && !"HEAD".equalsIgnoreCase(method)
                && !"OPTIONS".equalsIgnoreCase(method);
    }

    /**
     * Declares an exact Content-Length from the UTF-8 bytes, and closing the body completes the
     * exchange.
     */
    private static void sendText(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream outputStream = exchange.getResponseBody()) {
            outputStream.write(bytes);
        }
    }

    private static String contentType(Path file) {
        // Lower-casing first means MAIN.JS also gets text/javascript. Unknown extensions fall back
        // to application/octet-stream, and the .wasm type is the one wasmAssetsAreReady requires.
        String fileName = file.getFileName().toString().toLowerCase(Locale.ROOT);
        if (fileName.endsWith(".html")) return "text/html; charset=UTF-8";
        if (fileName.endsWith(".js")) return "text/javascript; charset=UTF-8";
        if (fileName.endsWith(".css")) return "text/css; charset=UTF-8";
        if (fileName.endsWith(".json")) return "application/json; charset=UTF-8";
        if (fileName.endsWith(".svg")) return "image/svg+xml";
        if (fileName.endsWith(".png")) return "image/png";
        if (fileName.endsWith(".jpg") || fileName.endsWith(".jpeg")) return "image/jpeg";
        if (fileName.endsWith(".ico")) return "image/x-icon";
        if (fileName.endsWith(".woff2")) return "font/woff2";
        if (fileName.endsWith(".wasm")) return "application/wasm";
        return "application/octet-stream";
    }
}
