package com.alderia.community.dist.bootstrap;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.alderia.community.dist.config.DistributionConfig;
import com.alderia.community.dist.config.SecretConfig;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Calls the local Community API on 127.0.0.1 to create the first
 * administrator, replace the administrator and verify its credentials.
 */
public final class PlatformAdminClient {
    /**
     * Only connection setup is limited here; each request sets its own 15 or 30 second overall
     * timeout.
     */
    private final HttpClient httpClient = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(5))
            .build();
    private final ObjectMapper objectMapper = new ObjectMapper();

    /**
     * Sends a POST with an empty body and no credentials; a non-200 reply throws with the response
     * body in the message.
     */
    public void createFirstAdministrator(DistributionConfig config) {
        var request = HttpRequest.newBuilder()
                .uri(backendUri(config, "/api/open/createdefaultuser"))
                .timeout(Duration.ofSeconds(30))
                .POST(HttpRequest.BodyPublishers.noBody())
                .build();
        var response = send(request);
        if (response.statusCode() != 200) {
            throw new IllegalStateException("Community first administrator bootstrap failed: " + response.body());
        }
    }

    /**
     * Both values must be non-blank. The new user is first written as an active ROLE_ADMIN with
     * its password, authenticated as the current administrator, and only then is the old user
     * deactivated. For example, current "admin" and new "ops" give two posts: "ops" active with
     * its password, then "admin" with active false and no password. If the names are equal
     * (case-sensitive), only the first post runs, which updates that user's password.
     */
    public void replaceAdministrator(
            DistributionConfig currentConfig,
            SecretConfig currentSecrets,
            String newAdministratorUser,
            String newAdministratorPassword
    ) {
        if (newAdministratorUser == null || newAdministratorUser.isBlank()) {
            throw new IllegalArgumentException("New platform administrator user is required.");
        }
        if (newAdministratorPassword == null || newAdministratorPassword.isBlank()) {
            throw new IllegalArgumentException("New platform administrator password is required.");
        }
        postUser(currentConfig, currentSecrets, newAdministratorUser, newAdministratorPassword, true);
        if (!currentConfig.platformAdminUser().equals(newAdministratorUser)) {
            postUser(currentConfig, currentSecrets, currentConfig.platformAdminUser(), null, false);
        }
    }

    /**
     * A 200 from the secured role list means the Basic credentials were accepted. Any other status
     * throws without including the response body.
     */
    public void verifyAdministratorCredentials(DistributionConfig config, SecretConfig secrets) {
        var request = HttpRequest.newBuilder()
                .uri(backendUri(config, "/api/secured/user/rolelist"))
                .header("Authorization", basicAuthorization(config, secrets))
                .timeout(Duration.ofSeconds(15))
                .GET()
                .build();
        var response = send(request);
        if (response.statusCode() != 200) {
            throw new IllegalStateException("Recovered Community administrator credentials were not accepted by the platform.");
        }
    }

    /**
     * LinkedHashMap keeps the JSON keys in the order id, active, userRoles, password. With a null
     * password the key is left out entirely.
     */
    private void postUser(
            DistributionConfig config,
            SecretConfig secrets,
            String targetUser,
            String targetPassword,
            boolean active
    ) {
        var payload = new LinkedHashMap<String, Object>();
        payload.put("id", targetUser);
        payload.put("active", active);
        payload.put("userRoles", List.of("ROLE_ADMIN"));
        if (targetPassword != null) {
            payload.put("password", targetPassword);
        }
        // send handles its own IOExceptions, so this catch only sees Jackson serialization
        // failures, which are IOException subclasses.
        try {
            var request = HttpRequest.newBuilder()
                    .uri(backendUri(config, "/api/secured/user"))
                    .header("Authorization", basicAuthorization(config, secrets))
                    .header("Content-Type", "application/json")
                    .timeout(Duration.ofSeconds(30))
                    .POST(HttpRequest.BodyPublishers.ofByteArray(objectMapper.writeValueAsBytes(payload)))
                    .build();
            var response = send(request);
            if (response.statusCode() != 200) {
                throw new IllegalStateException(
                        "Community administrator update failed with HTTP "
                                + response.statusCode() + ": " + response.body()
                );
            }
        } catch (IOException exception) {
            throw new IllegalStateException("Could not serialize Community administrator update.", exception);
        }
    }

    /**
     * Response bodies are decoded as UTF-8 text. On interruption the thread's interrupt flag is
     * restored before the wrapping exception is thrown.
     */
    private HttpResponse<String> send(HttpRequest request) {
        try {
            return httpClient.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        } catch (IOException exception) {
            throw new IllegalStateException("Could not call the local AldeRia Community API.", exception);
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Local AldeRia Community API call was interrupted.", exception);
        }
    }

    /**
     * Built by string concatenation, so the path must begin with a slash, as every caller's does.
     */
    private static URI backendUri(DistributionConfig config, String path) {
        return URI.create("http://127.0.0.1:" + config.backendPort() + path);
    }

    /**
     * Joins user and password with a colon, encodes the result as UTF-8 bytes in standard Base64,
     * and prefixes "Basic ".
     */
    private static String basicAuthorization(DistributionConfig config, SecretConfig secrets) {
        var credentials = config.platformAdminUser() + ":" + secrets.platformAdminPassword();
        return "Basic " + Base64.getEncoder()
                .encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
    }
}
