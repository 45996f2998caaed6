/*
 * Exercises runtime parts directly, with no launcher process. It covers FrontendServer in front of
 * an in-process JDK HttpServer, the control port and token of SingleInstanceController, and the
 * checks the backend bootstrap makes on the R system properties. It also covers
 * WindowsPathSupport.spaceFreeExistingPath and the R preflight of BackendManager. Installations
 * come from StandIn.install, and the preflight test overwrites the installed Rscript with a script
 * that fails.
 */
package com.alderia.community.dist.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alderia.community.dist.StandIn;
import com.alderia.community.dist.bootstrap.CommunityBackendBootstrap;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

/** J4's frontend rules, and the rules under J8 and J13: control tokens, R paths and the R preflight. */
class RuntimeRulesTest {

    @Test
    void frontendServesThePackagedAppAndProxiesTheBackend() throws Exception {
        var layout = StandIn.install();
        var backend = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The backend echoes method, URI, X-Trace header and body on one line, answers 201 and
        // sets X-Backend, so each assertion shows exactly what the frontend forwarded.
        backend.createContext("/", exchange -> {
            var echo = (exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
                    + exchange.getRequestHeaders().getFirst("X-Trace") + " "
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getBytes();
            exchange.getResponseHeaders().set("X-Backend", "yes");
            exchange.sendResponseHeaders(201, echo.length);
            exchange.getResponseBody().write(echo);
            exchange.close();
        });
        backend.start();
        var frontend = new FrontendServer(layout);
        var down = new FrontendServer(layout);
        var port = StandIn.freePort();
        var downPort = StandIn.freePort();
        try {
            frontend.start(port, backend.getAddress().getPort());
            // down is given a backend port from freePort that nothing listens on.
            down.start(downPort, StandIn.freePort());
            frontend.waitUntilReady(port);
            var app = "http://127.0.0.1:" + port;
            var index = Files.readString(layout.frontendDirectory().resolve("index.html"));
            // /app/, a deep /app/ path and /apiary all come back as index.html, so /apiary is not
            // taken for an API path.
            assertEquals(index, StandIn.http("GET", app + "/app/", null, null).body());
            assertEquals(index, StandIn.http("GET", app + "/app/reports/42", null, null).body());
            assertEquals(index, StandIn.http("GET", app + "/apiary", null, null).body());
            var wasm = StandIn.http("GET", app + "/app/assets/app.wasm", null, null);
            assertEquals("application/wasm", wasm.headers().firstValue("Content-Type").orElse(""));
            // A path that climbs out of the app folder with .. is refused with 400 instead of
            // reading the settings file.
            assertEquals(400, StandIn.status(app + "/app/../../state/config/runtime.json"));

            var proxied = StandIn.http("PUT", app + "/api/items/7?sort=a%20b", null, "{\"x\":1}");
            assertEquals(201, proxied.statusCode());
            assertEquals("yes", proxied.headers().firstValue("X-Backend").orElse(""));
            // The query keeps its %20 encoding, and no X-Trace was sent, so the echo reads null
            // there.
            assertEquals("PUT /api/items/7?sort=a%20b null {\"x\":1}", proxied.body());
            var request = java.net.http.HttpRequest.newBuilder(java.net.URI.create(app + "/app/api-docs?group=x"))
                    .header("X-Trace", "t-1").GET().build();
            var traced = java.net.http.HttpClient.newHttpClient().send(request,
                    java.net.http.HttpResponse.BodyHandlers.ofString());
            // /app/api-docs is forwarded with its query and the X-Trace header; the empty body
            // leaves the trailing space.
            assertEquals("GET /app/api-docs?group=x t-1 ", traced.body());
            // With nothing listening behind it, the frontend answers 502.
            assertEquals(502, StandIn.status("http://127.0.0.1:" + downPort + "/health-status"));
        } finally {
            frontend.stop();
            down.stop();
            backend.stop(0);
        }
        // After stop the frontend no longer reports ready on its port.
        assertFalse(frontend.isReady(port));
    }

    @Test
    void controlConnectionsWithAWrongTokenAreDenied() throws Exception {
        var state = Files.createTempDirectory("alderia-state-");
        List<String> received = new CopyOnWriteArrayList<>();
        // Both controllers use one state folder, and only the first becomes primary.
        try (var controller = new SingleInstanceController(state);
                var second = new SingleInstanceController(state)) {
            assertTrue(controller.isPrimary());
            assertFalse(second.isPrimary());
            controller.startControlServer(received::add);
            // The control port is read from launcher-control.json, written by the primary into the
            // state folder.
            var port = new com.fasterxml.jackson.databind.ObjectMapper()
                    .readTree(state.resolve("launcher-control.json").toFile()).get("port").asInt();
            try (var socket = new Socket("127.0.0.1", port);
                    var writer = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8);
                    var reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
                // A token line comes first and then a command line; a wrong token gets DENIED and
                // the command never reaches the handler.
                writer.print("not-the-token\nSHOW\n");
                writer.flush();
                assertEquals("DENIED", reader.readLine());
            }
            assertTrue(received.isEmpty());
            // sendCommand supplies the right token itself, so SHOW arrives exactly once.
            assertTrue(SingleInstanceController.sendCommand(state, "SHOW"));
            assertEquals(List.of("SHOW"), received);
        }
        // Once both controllers are closed nothing answers, and sendCommand returns false.
        assertFalse(SingleInstanceController.sendCommand(state, "SHOW"));
    }

    @Test
    void backendBootstrapRefusesMissingPropertiesAndRPathsWithSpaces() {
        try {
            // With no properties set, the bootstrap reports alderia.packaged.rscript as missing.
            var missing = assertThrows(IllegalStateException.class, () -> CommunityBackendBootstrap.main(new String[0]));
            assertEquals("Required packaged runtime property is missing: alderia.packaged.rscript", missing.getMessage());
            // A space in the Rscript path is refused even though the R path has none.
            System.setProperty("alderia.packaged.rscript", "/opt/R home/bin/Rscript.exe");
            System.setProperty("alderia.packaged.r", "/opt/R/bin/R.exe");
            var spaces = assertThrows(IllegalStateException.class, () -> CommunityBackendBootstrap.main(new String[0]));
            assertTrue(spaces.getMessage().startsWith("RCaller 4.0.2 requires the packaged R path to contain no spaces."));
        } finally {
            // System properties are shared by the whole JVM, so they are cleared even when an
            // assertion fails.
            System.clearProperty("alderia.packaged.rscript");
            System.clearProperty("alderia.packaged.r");
        }
    }

    @Test
    void anRAliasReplacesAPathWithSpacesOnlyWhenItIsTheSameFile() throws Exception {
        var root = Files.createTempDirectory("alderia-r-");
        var rscript = Files.createDirectories(root.resolve("R home/bin")).resolve("Rscript.exe");
        Files.writeString(rscript, "");
        // r-alias is a symbolic link to R home, so the alias path and the spaced path name the
        // same file.
        var alias = Files.createSymbolicLink(root.resolve("r-alias"), root.resolve("R home"));
        var other = Files.writeString(root.resolve("Rscript.exe"), "");
        // With an alias naming the same file, the alias path is returned in place of the path with
        // spaces.
        assertEquals(alias.resolve("bin/Rscript.exe").toString(),
                WindowsPathSupport.spaceFreeExistingPath(rscript, alias.resolve("bin/Rscript.exe")));
        // A path without spaces comes back as it is when no alias is given.
        assertEquals(other.toString(), WindowsPathSupport.spaceFreeExistingPath(other, null));
    }

    @Test
    void aFailingRPreflightFailsTheBackendStart() throws Exception {
        var layout = StandIn.install();
        Files.delete(layout.rScriptExecutable());
        // The replacement Rscript prints an error and exits with 1, so the preflight fails.
        Files.writeString(layout.rScriptExecutable(), "#!/bin/sh\necho 'Error: no forecast'\nexit 1\n");
        layout.rScriptExecutable().toFile().setExecutable(true);
        var failure = assertThrows(IllegalStateException.class,
                () -> new BackendManager(layout).start(StandIn.config(), StandIn.SECRETS, false));
        assertEquals("Packaged R runtime or forecast library failed its preflight. Check state/logs/r-preflight.log.",
                failure.getMessage());
        // The script's output is kept in r-preflight.log, the file the error message points to.
        assertTrue(Files.readString(layout.logDirectory().resolve("r-preflight.log")).contains("no forecast"));
    }
}
