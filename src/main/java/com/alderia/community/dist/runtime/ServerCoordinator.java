/*
 * Drives the managed database, backend and frontend servers through first-run setup, start, stop,
 * reconfiguration and retained-data validation, starting them in database, backend, frontend order
 * and stopping them in reverse. Every public lifecycle operation is queued on one single-thread
 * executor, so operations never overlap, and each reads the saved configuration and secrets from
 * the config store when it runs. A scheduled monitor thread polls every two seconds while the
 * status is RUNNING and, if any server is down, queues a full shutdown on the lifecycle thread.
 * Every state change goes through transition, which updates the volatile status and message and
 * pushes a snapshot to the registered listener.
 */
package com.alderia.community.dist.runtime;

import com.alderia.community.dist.bootstrap.PlatformAdminClient;
import com.alderia.community.dist.config.ConfigStore;
import com.alderia.community.dist.config.DistributionConfig;
import com.alderia.community.dist.config.SecretConfig;

import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/** Coordinates the lifecycle of the database, backend application, and frontend server. */
public final class ServerCoordinator implements AutoCloseable {
    private final ConfigStore configStore;
    private final PostgreSqlManager postgreSqlManager;
    private final BackendManager backendManager;
    private final FrontendServer frontendServer;
    private final PlatformAdminClient platformAdminClient;
    /**
     * Single thread that runs lifecycle tasks one at a time in submission order, which keeps
     * setup, start, stop, update and monitor-triggered shutdowns from interleaving on the server
     * managers.
     */
    private final ExecutorService lifecycleExecutor;
    /**
     * Kept apart from the lifecycle thread so polling continues while a long lifecycle task is
     * running.
     */
    private final ScheduledExecutorService monitorExecutor;
    /**
     * Volatile because it is written by lifecycle tasks and read by the monitor thread and by
     * callers of status().
     */
    private volatile ServerStatus status = ServerStatus.STOPPED;
    /**
     * Starts as a no-op so transitions before a listener is registered have somewhere to go.
     */
    private volatile Consumer<StatusSnapshot> statusListener = snapshot -> { };
    private volatile String lastMessage = "Server is stopped.";

    public ServerCoordinator(InstallationLayout installationLayout, ConfigStore configStore) {
        this.configStore = configStore;
        this.postgreSqlManager = new PostgreSqlManager(installationLayout);
        this.backendManager = new BackendManager(installationLayout);
        this.frontendServer = new FrontendServer(installationLayout);
        this.platformAdminClient = new PlatformAdminClient();
        this.lifecycleExecutor = Executors.newSingleThreadExecutor(Thread.ofPlatform()
                .name("alderia-lifecycle").factory());
        this.monitorExecutor = Executors.newSingleThreadScheduledExecutor(Thread.ofPlatform()
                .name("alderia-monitor").factory());
        // Fixed delay means each check starts two seconds after the previous one finished, so a
        // slow readiness probe cannot stack up runs; the check begins before any start and simply
        // returns until the status is RUNNING.
        monitorExecutor.scheduleWithFixedDelay(this::monitorProcesses, 2, 2, TimeUnit.SECONDS);
    }

    /**
     * Publishes the current state at once, on the caller's thread, so a newly attached listener
     * does not wait for the next transition; a null listener is rejected.
     */
    public void setStatusListener(Consumer<StatusSnapshot> statusListener) {
        this.statusListener = Objects.requireNonNull(statusListener);
        publishStatus();
    }

    public ServerStatus status() {
        return status;
    }

    public CompletableFuture<Void> initializeNewInstallation(
            DistributionConfig config,
            SecretConfig secrets
    ) {
        return CompletableFuture.runAsync(() -> {
            // Refuses an installation already marked configured; the exception completes the
            // returned future exceptionally before any transition.
            if (configStore.isConfigured()) {
                throw new IllegalStateException("This AldeRia Community installation is already configured.");
            }
            // Saved config or secrets from an earlier attempt win over the arguments, and the
            // store is written only when one of them is missing, so a retry after a failed setup
            // reuses the values already stored.
            DistributionConfig effectiveConfig = configStore.loadDistributionConfig().orElse(config);
            SecretConfig effectiveSecrets = configStore.loadSecretConfig().orElse(secrets);

            if (configStore.loadDistributionConfig().isEmpty()
                    || configStore.loadSecretConfig().isEmpty()) {
                configStore.save(effectiveConfig, effectiveSecrets);
            }
            try {
                // The data directory is initialized before the first start, and the application
                // database is provisioned only once the server is up.
                transition(ServerStatus.STARTING_DATABASE, "Initializing private PostgreSQL database...");
                postgreSqlManager.initializeDataDirectory(effectiveConfig, effectiveSecrets);
                postgreSqlManager.start(effectiveConfig, effectiveSecrets);
                postgreSqlManager.provisionApplicationDatabase(effectiveConfig, effectiveSecrets);

                transition(ServerStatus.STARTING_APPLICATION, "Creating the first platform administrator...");
                // The backend is first started with the third argument true, and the first
                // platform administrator is created while it runs in that mode.
                backendManager.start(effectiveConfig, effectiveSecrets, true);
                platformAdminClient.createFirstAdministrator(effectiveConfig);

                // Restart the backend without the first-run flag.
                backendManager.stop(effectiveConfig, effectiveSecrets);
                backendManager.start(effectiveConfig, effectiveSecrets, false);

                frontendServer.start(
                        effectiveConfig.frontendPort(),
                        effectiveConfig.backendPort()
                );
                frontendServer.waitUntilReady(effectiveConfig.frontendPort());
                // Marked configured only after the frontend answers, so a failure at any earlier
                // step leaves the installation unconfigured and setup can be run again.
                configStore.markConfigured();
                transition(ServerStatus.RUNNING, "AldeRia Community is ready.");
            } catch (RuntimeException exception) {
                // Calls stop on all three servers in reverse order regardless of how far setup
                // got, records ERROR with the exception text and rethrows so the future completes
                // exceptionally.
                frontendServer.stop();
                backendManager.stop(effectiveConfig, effectiveSecrets);
                postgreSqlManager.stop(effectiveConfig, effectiveSecrets);
                transition(ServerStatus.ERROR, exception.getMessage());
                throw exception;
            }
        }, lifecycleExecutor);
    }

    public CompletableFuture<Void> start() {
        return CompletableFuture.runAsync(() -> {
            // A start while starting, running or stopping is dropped silently and the future still
            // completes normally.
            if (!status.canStart()) {
                return;
            }
            // Missing config or secrets throw here, before any transition, so the status stays as
            // it was.
            DistributionConfig config = requiredConfig();
            SecretConfig secrets = requiredSecrets();
            try {
                transition(ServerStatus.STARTING_DATABASE, "Starting private PostgreSQL...");
                postgreSqlManager.start(config, secrets);
                transition(ServerStatus.STARTING_APPLICATION, "Starting AldeRia Community...");
                backendManager.start(config, secrets, false);
                frontendServer.start(config.frontendPort(), config.backendPort());
                frontendServer.waitUntilReady(config.frontendPort());
                transition(ServerStatus.RUNNING, "AldeRia Community is ready.");
            } catch (RuntimeException exception) {
                frontendServer.stop();
                backendManager.stop(config, secrets);
                postgreSqlManager.stop(config, secrets);
                transition(ServerStatus.ERROR, exception.getMessage());
                throw exception;
            }
        }, lifecycleExecutor);
    }

    public CompletableFuture<Void> stop() {
        return CompletableFuture.runAsync(() -> {
            // ERROR and the starting states go through the full stop; only STOPPED and STOPPING
            // return early.
            if (status == ServerStatus.STOPPED || status == ServerStatus.STOPPING) {
                return;
            }
            DistributionConfig config = requiredConfig();
            SecretConfig secrets = requiredSecrets();
            transition(ServerStatus.STOPPING, "Stopping AldeRia Community...");
            frontendServer.stop();
            backendManager.stop(config, secrets);
            postgreSqlManager.stop(config, secrets);
            transition(ServerStatus.STOPPED, "Server is stopped.");
        }, lifecycleExecutor);
    }

    /**
     * Runs on the caller's thread rather than the lifecycle executor, uses the managers'
     * detached-stop calls, leaves the frontend alone and does nothing on an unconfigured
     * installation.
     */
    public void stopDetachedProcesses() {
        if (!configStore.isConfigured()) {
            return;
        }
        DistributionConfig config = requiredConfig();
        SecretConfig secrets = requiredSecrets();
        backendManager.stopDetached(config, secrets);
        postgreSqlManager.stopDetached(config, secrets);
    }

    public CompletableFuture<Void> updateConfiguration(
            DistributionConfig newConfig,
            String newDatabasePassword,
            String newAdministratorPassword
    ) {
        return CompletableFuture.runAsync(() -> {
            DistributionConfig oldConfig = requiredConfig();
            SecretConfig oldSecrets = requiredSecrets();
            // Null or blank new passwords keep the current ones, and the root password is carried
            // over unchanged; for example a newDatabasePassword of two spaces keeps
            // oldSecrets.databasePassword().
            SecretConfig newSecrets = new SecretConfig(
                    oldSecrets.databaseRootPassword(),
                    newDatabasePassword == null || newDatabasePassword.isBlank()
                            ? oldSecrets.databasePassword()
                            : newDatabasePassword,
                    newAdministratorPassword == null || newAdministratorPassword.isBlank()
                            ? oldSecrets.platformAdminPassword()
                            : newAdministratorPassword
            ).validated();
            // Three flags choose the path below: the administrator flag covers a new username or a
            // new password, the other two compare the database password and the database name.
            boolean administratorChanged =
                    !oldConfig.platformAdminUser().equals(newConfig.platformAdminUser())
                            || !oldSecrets.platformAdminPassword().equals(newSecrets.platformAdminPassword());
            boolean databasePasswordChanged =
                    !oldSecrets.databasePassword().equals(newSecrets.databasePassword());
            boolean databaseNameChanged = !oldConfig.databaseName().equals(newConfig.databaseName());

            // Everything is stopped with the old values, then the database is started with the old
            // secrets, since the application password changes only in the next step.
            stopInternal(oldConfig, oldSecrets);
            try {
                postgreSqlManager.start(oldConfig, oldSecrets);
                if (databasePasswordChanged) {
                    postgreSqlManager.changeApplicationPassword(
                            oldConfig,
                            oldSecrets,
                            newSecrets.databasePassword()
                    );
                }
                // Provisioning runs with the new values on every update, whether or not anything
                // changed.
                postgreSqlManager.provisionApplicationDatabase(newConfig, newSecrets);
                // A changed database name is handled like a first installation: first-run start,
                // create the administrator, then restart without the flag; the administrator API
                // path runs only when the name is unchanged.
                backendManager.start(newConfig, newSecrets, databaseNameChanged);
                if (databaseNameChanged) {
                    platformAdminClient.createFirstAdministrator(newConfig);
                    backendManager.stop(newConfig, newSecrets);
                    backendManager.start(newConfig, newSecrets, false);
                } else if (administratorChanged) {
                    updateAdministratorWithRecovery(oldConfig, oldSecrets, newConfig, newSecrets);
                }
                frontendServer.start(newConfig.frontendPort(), newConfig.backendPort());
                frontendServer.waitUntilReady(newConfig.frontendPort());
                // Saved only after all servers are up again, so on failure the store still holds
                // the previous configuration.
                configStore.save(newConfig, newSecrets);
                // No STARTING states are published during an update; the status goes from STOPPING
                // straight to RUNNING or ERROR.
                transition(ServerStatus.RUNNING, "Configuration saved.");
            } catch (RuntimeException exception) {
                frontendServer.stop();
                // The administrator is put back through the API only when that path was taken and
                // the backend still runs; it signs in with the new credentials and restores the
                // old username and password.
                if (administratorChanged && !databaseNameChanged && backendManager.isRunning()) {
                    try {
                        platformAdminClient.replaceAdministrator(
                                newConfig,
                                newSecrets,
                                oldConfig.platformAdminUser(),
                                oldSecrets.platformAdminPassword()
                        );
                    } catch (RuntimeException ignored) {
                        // Best effort: the rollback continues with the backend and database below.
                    }
                }
                // Uses the new config and secrets when the administrator path applied
                // (administrator changed, same database name) and the old ones in every other
                // case.
                backendManager.stop(
                        administratorChanged && !databaseNameChanged ? newConfig : oldConfig,
                        administratorChanged && !databaseNameChanged ? newSecrets : oldSecrets
                );
                // The application password is reverted only if it was to change and the database
                // is still up; the rollback secrets name the new password as current and set the
                // old one back.
                if (databasePasswordChanged && postgreSqlManager.isRunning()) {
                    SecretConfig rollbackSecrets = new SecretConfig(
                            oldSecrets.databaseRootPassword(),
                            newSecrets.databasePassword(),
                            oldSecrets.platformAdminPassword()
                    );
                    postgreSqlManager.changeApplicationPassword(
                            oldConfig,
                            rollbackSecrets,
                            oldSecrets.databasePassword()
                    );
                }
                // In every failure case the database is stopped with the old values and the error
                // message is prefixed to show nothing was applied.
                postgreSqlManager.stop(oldConfig, oldSecrets);
                transition(ServerStatus.ERROR, "Configuration was not applied: " + exception.getMessage());
                throw exception;
            }
        }, lifecycleExecutor);
    }

    public CompletableFuture<Void> validateRetainedDatabasePassword(String databasePassword) {
        // Starts the database with the saved secrets only to test the supplied password, and stops
        // it in the finally block whether or not the test passed.
        return CompletableFuture.runAsync(() -> {
            // The blank check comes before any transition, so a missing password leaves the status
            // untouched.
            if (databasePassword == null || databasePassword.isBlank()) {
                throw new IllegalArgumentException(
                        "Database password is required to reuse retained data."
                );
            }
            DistributionConfig config = requiredConfig();
            SecretConfig secrets = requiredSecrets();
            transition(ServerStatus.STARTING_DATABASE, "Validating retained database...");
            try {
                postgreSqlManager.start(config, secrets);
                if (!postgreSqlManager.validateApplicationCredentials(config, databasePassword)) {
                    throw new IllegalArgumentException(
                            "The database password is not valid for this retained instance."
                    );
                }
                SecretConfig updatedSecrets = new SecretConfig(
                        secrets.databaseRootPassword(),
                        databasePassword,
                        secrets.platformAdminPassword()
                );
                // Only the application database password in the saved secrets is replaced; the
                // status then ends STOPPED, not RUNNING.
                configStore.save(config, updatedSecrets);
                transition(ServerStatus.STOPPED, "Retained database was validated.");
            } catch (RuntimeException exception) {
                transition(ServerStatus.ERROR, exception.getMessage());
                throw exception;
            } finally {
                postgreSqlManager.stop(config, secrets);
            }
        }, lifecycleExecutor);
    }

    public CompletableFuture<Void> validateSavedRetainedDatabasePassword() {
        // Secrets are read on the common pool, then validation with the saved password is queued
        // on the lifecycle executor; missing secrets complete the future exceptionally without
        // changing status.
        return CompletableFuture.supplyAsync(this::requiredSecrets)
                .thenCompose(secrets -> validateRetainedDatabasePassword(secrets.databasePassword()));
    }

    public String publicUrl() {
        // Falls back to the default config when nothing is saved, so a status can be published
        // before setup; the result is always plain HTTP on the IPv4 loopback with path /app/.
        DistributionConfig config = configStore.loadDistributionConfig().orElse(
                DistributionConfig.defaults()
        );
        return "http://127.0.0.1:" + config.frontendPort() + "/app/";
    }

    /**
     * Publishes STOPPING with an update message and never STOPPED; the caller's next transition is
     * RUNNING or ERROR.
     */
    private void stopInternal(DistributionConfig config, SecretConfig secrets) {
        transition(ServerStatus.STOPPING, "Applying configuration...");
        frontendServer.stop();
        backendManager.stop(config, secrets);
        postgreSqlManager.stop(config, secrets);
    }

    private void updateAdministratorWithRecovery(
            DistributionConfig oldConfig,
            SecretConfig oldSecrets,
            DistributionConfig newConfig,
            SecretConfig newSecrets
    ) {
        // Tries the API with the old credentials first. If that fails and the username is
        // unchanged, the password is written directly to the database and then checked through the
        // API; a username change has no fallback and rethrows.
        try {
            platformAdminClient.replaceAdministrator(
                    oldConfig,
                    oldSecrets,
                    newConfig.platformAdminUser(),
                    newSecrets.platformAdminPassword()
            );
        } catch (RuntimeException apiException) {
            if (!oldConfig.platformAdminUser().equals(newConfig.platformAdminUser())) {
                throw apiException;
            }
            // The username is unchanged: reset the password directly in the database and verify it.
            postgreSqlManager.resetExistingAdministratorPassword(
                    newConfig,
                    oldSecrets,
                    newConfig.platformAdminUser(),
                    newSecrets.platformAdminPassword()
            );
            platformAdminClient.verifyAdministratorCredentials(newConfig, newSecrets);
        }
    }

    private void monitorProcesses() {
        // Runs on the monitor thread and only probes; any shutdown is queued for the lifecycle
        // thread.
        if (status != ServerStatus.RUNNING) {
            return;
        }
        if (!managedServersAreUp(requiredConfig())) {
            // The shutdown is handed to the lifecycle thread so it is serialized with user
            // operations. Status and servers are checked again because a stop or update may have
            // run in between, and an update that ends RUNNING has restarted every server.
            lifecycleExecutor.execute(() -> {
                DistributionConfig currentConfig = requiredConfig();
                if (status != ServerStatus.RUNNING || managedServersAreUp(currentConfig)) {
                    return;
                }
                SecretConfig secrets = requiredSecrets();
                frontendServer.stop();
                backendManager.stop(currentConfig, secrets);
                postgreSqlManager.stop(currentConfig, secrets);
                transition(ServerStatus.ERROR, "A managed server stopped unexpectedly. Check state/logs.");
            });
        }
    }

    private boolean managedServersAreUp(DistributionConfig config) {
        // All three must pass: backend and frontend are probed on the configured ports, the
        // database only for a running process.
        return backendManager.isReady(config) && frontendServer.isReady(config.frontendPort())
                && postgreSqlManager.isRunning();
    }

    private DistributionConfig requiredConfig() {
        // Throws IllegalStateException when no config is saved, which makes the calling lifecycle
        // future complete exceptionally.
        return configStore.loadDistributionConfig().orElseThrow(
                () -> new IllegalStateException("AldeRia Community is not configured.")
        );
    }

    private SecretConfig requiredSecrets() {
        // Same contract as requiredConfig for the secrets.
        return configStore.loadSecretConfig().orElseThrow(
                () -> new IllegalStateException("AldeRia Community secrets are not configured.")
        );
    }

    private void transition(ServerStatus newStatus, String message) {
        // Status and message are both set before publishing so the snapshot carries the pair;
        // every transition call runs inside a lifecycle-executor task.
        status = newStatus;
        lastMessage = message;
        publishStatus();
    }

    private void publishStatus() {
        // Each snapshot rebuilds the URL from the config store, so a changed frontend port shows
        // up in the next publish.
        statusListener.accept(new StatusSnapshot(status, publicUrl(), lastMessage));
    }

    @Override
    public void close() {
        try {
            if (configStore.isConfigured()) {
                // The stop is queued behind any lifecycle task already running and waited on for
                // up to 45 seconds; a timeout or failure is swallowed and both executors are then
                // interrupted.
                stop().get(45, TimeUnit.SECONDS);
            }
        } catch (Exception ignored) {
            // The executors are shut down regardless of how stopping ended.
        } finally {
            monitorExecutor.shutdownNow();
            lifecycleExecutor.shutdownNow();
        }
    }
}
