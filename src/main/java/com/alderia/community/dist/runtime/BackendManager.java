package com.alderia.community.dist.runtime;

import com.alderia.community.dist.config.DistributionConfig;
import com.alderia.community.dist.config.SecretConfig;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/** Starts, observes and stops the local backend process. */
public final class BackendManager {

    /**
     * Readiness deadline for waitUntilReady(); the failure message there repeats the 120 seconds
     * as literal text.
     */
    private static final Duration BACKEND_START_TIMEOUT = Duration.ofSeconds(120);

    /**
     * Grace period stop() allows after the shutdown request before it destroys the process.
     */
    private static final Duration BACKEND_STOP_TIMEOUT = Duration.ofSeconds(30);

    private final InstallationLayout installationLayout;
    /**
     * Shared by health polls and shutdown requests; its 3-second connect timeout applies to each
     * of them, alongside the per-request timeouts.
     */
    private final HttpClient httpClient;
    /**
     * Null means this instance owns no backend; volatile so the unsynchronized status checks see
     * the latest handle.
     */
    private volatile Process backendProcess;

    public BackendManager(InstallationLayout installationLayout) {
        this.installationLayout = installationLayout;
        this.httpClient = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(3)).build();
    }

    public synchronized void start(
            DistributionConfig distributionConfig,
            SecretConfig secretConfig,
            boolean exposeFirstUserBootstrap) {
        // A second start() while the owned process is alive does nothing, even when called with
        // different settings.
        if (backendProcess != null && backendProcess.isAlive()) {
            return;
        }
        // Runs before launching, so missing files or a failed R preflight (up to 60 seconds) throw
        // before any backend process exists.
        verifyRuntimeFiles();

        try {
            Files.createDirectories(installationLayout.logDirectory());
            Path rRuntimeAliasDirectory = readRRuntimeAliasDirectory();
            // The alias candidate is null when the alias file is absent or holds only whitespace.
            String compatibleRScript = WindowsPathSupport.spaceFreeExistingPath(
                    installationLayout.rScriptExecutable(),
                    rRuntimeAliasDirectory == null ? null
                            : rRuntimeAliasDirectory.resolve("bin").resolve("Rscript.exe"));
            String compatibleR = WindowsPathSupport.spaceFreeExistingPath(
                    installationLayout.rExecutable(),
                    rRuntimeAliasDirectory == null ? null
                            : rRuntimeAliasDirectory.resolve("bin").resolve("R.exe"));
            // The R home is two levels above R.exe, so C:\R\bin\R.exe gives C:\R; the same home
            // feeds R_HOME, R_LIBS_USER and PATH below.
            Path compatibleRDirectory = Path.of(compatibleR).getParent().getParent();
            List<String> command = new ArrayList<>();
            command.add(installationLayout.javaExecutable().toString());
            command.add("-Dfile.encoding=UTF-8");
            command.add("-Dalderia.packaged.rscript=" + compatibleRScript);
            command.add("-Dalderia.packaged.r=" + compatibleR);
            // Spring Boot's PropertiesLauncher adds loader.path to the classpath and starts
            // loader.main instead of the jar's own main class; JVM options must come before -cp,
            // and everything after the launcher class goes to the application.
            command.add("-Dloader.path=" + installationLayout.launcherJar());
            command.add("-Dloader.main="
                    + "com.alderia.community.dist.bootstrap.CommunityBackendBootstrap");
            command.add("-cp");
            command.add(installationLayout.backendJar().toString());
            command.add("org.springframework.boot.loader.launch.PropertiesLauncher");
            command.add("--server.address=127.0.0.1");
            command.add("--server.port=" + distributionConfig.backendPort());
            // The shutdown endpoint is what stop() and stopDetached() call.
            command.add("--management.endpoint.shutdown.enabled=true");
            // Only health and shutdown are exposed over HTTP, the two endpoints this class calls.
            command.add("--management.endpoints.web.exposure.include=health,shutdown");

            // Standard error is merged into standard output and appended to one log file, so
            // output from earlier runs is kept.
            ProcessBuilder processBuilder = new ProcessBuilder(command)
                    .directory(installationLayout.appDirectory().toFile())
                    .redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.appendTo(
                            installationLayout.logDirectory()
                                    .resolve("alderia-community.log").toFile()));

            Map<String, String> environment = processBuilder.environment();
            environment.put("ALDERIA_DATASOURCE_HOST", "127.0.0.1");
            environment.put("ALDERIA_DATASOURCE_PORT",
                    Integer.toString(distributionConfig.databasePort()));
            environment.put("ALDERIA_DATASOURCE_DATABASE", distributionConfig.databaseName());
            environment.put("ALDERIA_DATASOURCE_USERNAME", distributionConfig.databaseUser());
            // The database password reaches the backend through the child's environment, not its
            // command line.
            environment.put("ALDERIA_DATASOURCE_PASSWORD", secretConfig.databasePassword());
            environment.put("SPRING_PROFILES_ACTIVE", "prd,database-postgresql");
            environment.put("R_HOME", compatibleRDirectory.toString());
            environment.put("R_LIBS_USER", compatibleRDirectory.resolve("library").toString());
            // The R bin directories go in front of the inherited PATH, joined with the Windows
            // separator ;, so programs there are found before same-named ones elsewhere.
            environment.put("PATH", compatibleRDirectory.resolve("bin").resolve("x64") + ";"
                    + compatibleRDirectory.resolve("bin") + ";"
                    + environment.getOrDefault("PATH", ""));
            if (exposeFirstUserBootstrap) {
                environment.put("DEFAULTUSER", distributionConfig.platformAdminUser());
                environment.put("DEFAULTUSER_PASSWORD", secretConfig.platformAdminPassword());
            } else {
                // Remove inherited administrator credentials when the first-user bootstrap is not wanted.
                environment.remove("DEFAULTUSER");
                environment.remove("DEFAULTUSER_PASSWORD");
            }

            // The handle is stored before waiting so waitUntilReady() can detect an early exit. A
            // readiness failure propagates as IllegalStateException with the handle still set.
            backendProcess = processBuilder.start();
            waitUntilReady(distributionConfig);
        } catch (IOException exception) {
            // Only IOException is wrapped here, from directory creation, reading the alias file or
            // starting the process.
            throw new IllegalStateException("Could not start AldeRia Community backend.", exception);
        }
    }

    /**
     * Reads the directory alias configured for R paths that contain spaces, or returns null when
     * no alias is configured.
     */
    private Path readRRuntimeAliasDirectory() throws IOException {
        Path aliasFile = installationLayout.rRuntimeAliasFile();
        if (!Files.isRegularFile(aliasFile)) {
            return null;
        }
        // strip() drops surrounding whitespace such as a trailing newline. A relative alias is
        // resolved against this process's working directory, and normalize() removes . and ..
        // segments.
        String configuredAlias = Files.readString(aliasFile, StandardCharsets.UTF_8).strip();
        return configuredAlias.isEmpty() ? null : Path.of(configuredAlias).toAbsolutePath().normalize();
    }

    /** Requests a graceful shutdown through Spring Boot's administrative endpoint, then force-stops if needed. */
    public synchronized void stop(
            DistributionConfig distributionConfig,
            SecretConfig secretConfig) {
        Process process = backendProcess;
        if (process == null || !process.isAlive()) {
            // A dead or absent process only clears the handle; no request is sent.
            backendProcess = null;
            return;
        }

        try {
            // Example: user "admin" and password "secret" give "admin:secret", which is UTF-8
            // encoded and then Base64-encoded for the Basic header.
            String basicCredentials = distributionConfig.platformAdminUser() + ":"
                    + secretConfig.platformAdminPassword();
            HttpRequest request = HttpRequest.newBuilder()
                    .uri(shutdownUri(distributionConfig))
                    .header("Authorization", "Basic " + Base64.getEncoder().encodeToString(
                            basicCredentials.getBytes(StandardCharsets.UTF_8)))
                    .timeout(Duration.ofSeconds(10))
                    .POST(HttpRequest.BodyPublishers.noBody())
                    .build();
            // The status code is ignored; any reply, including a refused login, moves on to
            // waiting for the exit.
            httpClient.send(request, HttpResponse.BodyHandlers.discarding());
        } catch (IOException ignored) {
            // The graceful request is preferred; force-stop below is the final safeguard.
        } catch (InterruptedException exception) {
            // With the interrupt flag restored, the wait below can end in InterruptedException,
            // which force-stops the process.
            Thread.currentThread().interrupt();
        }

        try {
            // Escalation: up to 30 seconds for a graceful exit, then destroy() and 5 more seconds,
            // then destroyForcibly().
            if (!process.waitFor(BACKEND_STOP_TIMEOUT.toSeconds(), TimeUnit.SECONDS)) {
                process.destroy();
                if (!process.waitFor(5, TimeUnit.SECONDS)) {
                    process.destroyForcibly();
                }
            }
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
            process.destroyForcibly();
        } finally {
            // Cleared on every path, including after destroyForcibly(), which does not wait for
            // the process to end.
            backendProcess = null;
        }
    }

    /**
     * Requests a graceful shutdown through the localhost endpoint without relying on this instance
     * owning the backend process handle.
     */
    public void stopDetached(
            DistributionConfig distributionConfig,
            SecretConfig secretConfig) {
        // Neither reads nor clears backendProcess and does not wait for an exit; it returns once
        // the request completes, times out or fails.
        try {
            String basicCredentials = distributionConfig.platformAdminUser() + ":"
                    + secretConfig.platformAdminPassword();
            HttpRequest request = HttpRequest.newBuilder()
                    .uri(shutdownUri(distributionConfig))
                    .header("Authorization", "Basic " + Base64.getEncoder().encodeToString(
                            basicCredentials.getBytes(StandardCharsets.UTF_8)))
                    .timeout(Duration.ofSeconds(10))
                    .POST(HttpRequest.BodyPublishers.noBody())
                    .build();
            httpClient.send(request, HttpResponse.BodyHandlers.discarding());
        } catch (IOException ignored) {
            // Best effort: an unreachable backend is left as it is.
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
        }
    }

    /** @return whether this control process owns a still-running backend process. */
    public boolean isRunning() {
        // Only a process started by this instance counts; a backend started by another control
        // process reports false here.
        Process process = backendProcess;
        return process != null && process.isAlive();
    }

    /** @return whether the owned process is healthy and accepts its local TCP connection. */
    public boolean isReady(DistributionConfig distributionConfig) {
        // The cheap checks run first, so the HTTP health request is sent only when the owned
        // process is alive and its port accepts a connection.
        return isRunning()
                && isListening(distributionConfig.backendPort())
                && healthIsUp(distributionConfig);
    }

    private void waitUntilReady(DistributionConfig distributionConfig) {
        Instant deadline = Instant.now().plus(BACKEND_START_TIMEOUT);
        while (Instant.now().isBefore(deadline)) {
            Process process = backendProcess;
            // Checked on each pass, so a backend that dies fails at once instead of waiting out
            // the deadline; a pass can take up to 1 second for the port probe plus the health
            // request's timeout and 500 ms of sleep.
            if (process == null || !process.isAlive()) {
                throw new IllegalStateException(
                        "AldeRia Community backend exited before becoming ready. Check state/logs.");
            }
            try {
                if (!isListening(distributionConfig.backendPort())) {
                    Thread.sleep(500);
                    continue;
                }
                if (healthIsUp(distributionConfig)) {
                    return;
                }
            } catch (InterruptedException exception) {
                Thread.currentThread().interrupt();
                throw new IllegalStateException("Backend readiness wait was interrupted.", exception);
            }
            // The port can accept connections before the health endpoint reports UP.
            try {
                Thread.sleep(500);
            } catch (InterruptedException exception) {
                Thread.currentThread().interrupt();
                throw new IllegalStateException("Backend readiness wait was interrupted.", exception);
            }
        }
        throw new IllegalStateException("AldeRia Community backend did not become ready within 120 seconds.");
    }

    private boolean healthIsUp(DistributionConfig distributionConfig) {
        try {
            HttpRequest request = HttpRequest.newBuilder()
                    .uri(healthUri(distributionConfig))
                    .timeout(Duration.ofSeconds(3))
                    .GET()
                    .build();
            HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
            // A substring check rather than JSON parsing: a 200 body such as {"status":"UP"}
            // passes, and any other status code fails.
            return response.statusCode() == 200 && response.body().contains("\"UP\"");
        } catch (IOException exception) {
            return false;
        } catch (InterruptedException exception) {
            // Inside waitUntilReady(), the restored flag makes the next Thread.sleep throw at
            // once, which ends the wait with an IllegalStateException.
            Thread.currentThread().interrupt();
            return false;
        }
    }

    private static boolean isListening(int port) {
        try (Socket socket = new Socket()) {
            // A plain TCP connect with a 1-second timeout; try-with-resources closes the socket
            // right away.
            socket.connect(new InetSocketAddress("127.0.0.1", port), 1_000);
            return true;
        } catch (IOException exception) {
            return false;
        }
    }

    private void verifyRuntimeFiles() {
        if (!Files.isRegularFile(installationLayout.javaExecutable())) {
            throw new IllegalStateException("Packaged Java runtime is incomplete.");
        }
        if (!Files.isRegularFile(installationLayout.backendJar())) {
            throw new IllegalStateException("AldeRia Community executable jar is missing.");
        }
        if (!Files.isRegularFile(installationLayout.launcherJar())) {
            throw new IllegalStateException("AldeRia Community launcher jar is missing.");
        }
        // The R preflight runs last, so the quick file checks can fail first without starting any
        // process.
        verifyRRuntime();
    }

    static URI healthUri(DistributionConfig distributionConfig) {
        return localBackendUri(distributionConfig, "/health-status");
    }

    static URI shutdownUri(DistributionConfig distributionConfig) {
        return localBackendUri(distributionConfig, "/shutdown");
    }

    private static URI localBackendUri(DistributionConfig distributionConfig, String path) {
        return URI.create("http://127.0.0.1:" + distributionConfig.backendPort() + path);
    }

    private void verifyRRuntime() {
        if (!Files.isRegularFile(installationLayout.rScriptExecutable())) {
            throw new IllegalStateException("Packaged R runtime is incomplete.");
        }
        try {
            Files.createDirectories(installationLayout.logDirectory());
            // --vanilla keeps R from reading user or site profiles. The script loads forecast and
            // fits an ets model to a six-point series, so a missing or broken library produces a
            // nonzero exit.
            Process process = new ProcessBuilder(
                    installationLayout.rScriptExecutable().toString(),
                    "--vanilla",
                    "-e",
                    "library(forecast); invisible(ets(ts(c(1,2,3,4,5,6), frequency=1)))")
                    .directory(installationLayout.rDirectory().toFile())
                    .redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.appendTo(
                            installationLayout.logDirectory()
                                    .resolve("r-preflight.log").toFile()))
                    .start();
            // Fails on a nonzero exit or when 60 seconds pass. The preflight calls the packaged
            // Rscript directly, not the space-free path that start() resolves.
            if (!process.waitFor(60, TimeUnit.SECONDS) || process.exitValue() != 0) {
                process.destroyForcibly();
                throw new IllegalStateException(
                        "Packaged R runtime or forecast library failed its preflight. Check state/logs/r-preflight.log.");
            }
        } catch (IOException exception) {
            throw new IllegalStateException("Could not execute packaged R preflight.", exception);
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Packaged R preflight was interrupted.", exception);
        }
    }
}
