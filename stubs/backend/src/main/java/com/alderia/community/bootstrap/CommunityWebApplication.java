/*
 * Stand-in for the Community backend application, for running the launcher without the real
 * platform. It serves only what the launcher calls, on --server.address/--server.port:
 * GET /health-status, POST /shutdown, POST /api/open/createdefaultuser, POST /api/secured/user and
 * GET /api/secured/user/rolelist. Users live in table "user" (id, BCrypt password, active, roles)
 * of the database named by the ALDERIA_DATASOURCE_* variables and are read on every request.
 */
package com.alderia.community.bootstrap;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.rcaller.util.Globals;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;

public final class CommunityWebApplication {
    private static final ObjectMapper JSON = new ObjectMapper();
    private static final BCryptPasswordEncoder ENCODER = new BCryptPasswordEncoder();

    private CommunityWebApplication() {
    }

    public static void main(String[] args) throws Exception {
        String address = argument(args, "--server.address=", "127.0.0.1");
        int port = Integer.parseInt(argument(args, "--server.port=", "8081"));
        try (Connection connection = connect(); var statement = connection.createStatement()) {
            statement.execute("CREATE TABLE IF NOT EXISTS \"user\" (id VARCHAR(255) PRIMARY KEY, "
                    + "password VARCHAR(255) NOT NULL, active BOOLEAN NOT NULL, roles VARCHAR(1024) NOT NULL)");
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(address, port), 0);
        server.createContext("/health-status", exchange -> respond(exchange, health()));
        server.createContext("/shutdown", exchange -> {
            boolean allowed = isAdmin(exchange);
            respond(exchange, allowed ? reply(200, Map.of("message", "Shutting down")) : unauthorized());
            if (allowed) {
                server.stop(0);
                System.exit(0);
            }
        });
        server.createContext("/api/open/createdefaultuser", exchange -> respond(exchange, createDefaultUser()));
        server.createContext("/api/secured/user/rolelist", exchange -> respond(exchange, roleList(exchange)));
        server.createContext("/api/secured/user", exchange -> respond(exchange, saveUser(exchange)));
        server.start();
        String launchedBy = StackWalker.getInstance().walk(frames -> frames.skip(1)
                .map(StackWalker.StackFrame::getClassName)
                .filter(name -> !name.startsWith("java.") && !name.startsWith("jdk."))
                .findFirst().orElse("unknown"));
        System.out.println("Community stand-in application started by " + launchedBy + " on " + address + ":" + port
                + " (RCaller Rscript=" + Globals.Rscript_current + ", R=" + Globals.R_current + ")");
    }

    private record Reply(int status, Object body) {
    }

    private static Reply reply(int status, Object body) {
        return new Reply(status, body);
    }

    private static Reply unauthorized() {
        return reply(401, Map.of("error", "Unauthorized"));
    }

    private static Reply health() {
        try (Connection connection = connect(); var statement = connection.createStatement()) {
            statement.execute("SELECT 1");
            return reply(200, Map.of("status", "UP"));
        } catch (SQLException exception) {
            return reply(503, Map.of("status", "DOWN"));
        }
    }

    private static Reply createDefaultUser() {
        String user = System.getenv("DEFAULTUSER");
        String password = System.getenv("DEFAULTUSER_PASSWORD");
        if (user == null || user.isBlank() || password == null || password.isBlank()) {
            return reply(403, Map.of("error", "First-user bootstrap is not enabled"));
        }
        try (Connection connection = connect(); PreparedStatement statement = connection.prepareStatement(
                "INSERT INTO \"user\" (id, password, active, roles) VALUES (?, ?, TRUE, 'ROLE_ADMIN') ON CONFLICT (id) DO NOTHING")) {
            statement.setString(1, user);
            statement.setString(2, ENCODER.encode(password));
            statement.executeUpdate();
            return reply(200, Map.of("id", user));
        } catch (SQLException exception) {
            return reply(500, Map.of("error", String.valueOf(exception.getMessage())));
        }
    }

    private static Reply roleList(HttpExchange exchange) {
        List<String> roles = authenticatedRoles(exchange);
        return roles == null ? unauthorized() : reply(200, roles);
    }

    private static Reply saveUser(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod()) || !exchange.getRequestURI().getPath().equals("/api/secured/user")) {
            return reply(404, Map.of("error", "Not found"));
        }
        if (!isAdmin(exchange)) {
            return unauthorized();
        }
        JsonNode user = JSON.readTree(exchange.getRequestBody());
        String id = user.path("id").asText("");
        String password = user.hasNonNull("password") ? ENCODER.encode(user.get("password").asText()) : null;
        List<String> roles = new ArrayList<>();
        user.path("userRoles").forEach(role -> roles.add(role.asText()));
        if (id.isBlank()) {
            return reply(400, Map.of("error", "id is required"));
        }
        try (Connection connection = connect(); PreparedStatement statement = connection.prepareStatement(
                "INSERT INTO \"user\" (id, password, active, roles) VALUES (?, COALESCE(?, ''), ?, ?) "
                        + "ON CONFLICT (id) DO UPDATE SET password = COALESCE(?, \"user\".password), "
                        + "active = EXCLUDED.active, roles = EXCLUDED.roles")) {
            statement.setString(1, id);
            statement.setString(2, password);
            statement.setBoolean(3, user.path("active").asBoolean(true));
            statement.setString(4, String.join(",", roles));
            statement.setString(5, password);
            statement.executeUpdate();
            return reply(200, Map.of("id", id));
        } catch (SQLException exception) {
            return reply(500, Map.of("error", String.valueOf(exception.getMessage())));
        }
    }

    private static boolean isAdmin(HttpExchange exchange) {
        List<String> roles = authenticatedRoles(exchange);
        return roles != null && roles.contains("ROLE_ADMIN");
    }

    /** The roles of the active user named by the Basic credentials, or null when they do not match. */
    private static List<String> authenticatedRoles(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("Basic ")) {
            return null;
        }
        String credentials = new String(Base64.getDecoder().decode(header.substring(6)), StandardCharsets.UTF_8);
        int separator = credentials.indexOf(':');
        if (separator < 0) {
            return null;
        }
        try (Connection connection = connect(); PreparedStatement statement = connection.prepareStatement(
                "SELECT password, roles FROM \"user\" WHERE id = ? AND active")) {
            statement.setString(1, credentials.substring(0, separator));
            try (ResultSet result = statement.executeQuery()) {
                if (!result.next() || !ENCODER.matches(credentials.substring(separator + 1), result.getString(1))) {
                    return null;
                }
                return List.of(result.getString(2).split(","));
            }
        } catch (SQLException | IllegalArgumentException exception) {
            return null;
        }
    }

    private static Connection connect() throws SQLException {
        return DriverManager.getConnection("jdbc:postgresql://" + System.getenv("ALDERIA_DATASOURCE_HOST") + ":"
                        + System.getenv("ALDERIA_DATASOURCE_PORT") + "/" + System.getenv("ALDERIA_DATASOURCE_DATABASE")
                        + "?connectTimeout=2&socketTimeout=5",
                System.getenv("ALDERIA_DATASOURCE_USERNAME"), System.getenv("ALDERIA_DATASOURCE_PASSWORD"));
    }

    private static void respond(HttpExchange exchange, Reply reply) throws IOException {
        byte[] body = JSON.writeValueAsBytes(reply.body());
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(reply.status(), body.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(body);
        }
    }

    private static String argument(String[] args, String prefix, String fallback) {
        for (String arg : args) {
            if (arg.startsWith(prefix)) {
                return arg.substring(prefix.length());
            }
        }
        return fallback;
    }
}
