package com.alderia.community.dist.runtime;

import com.alderia.community.dist.config.DistributionConfig;
import com.alderia.community.dist.config.SecretConfig;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;

/**
 * Initializes, starts, stops and provisions the packaged Community PostgreSQL database.
 */
public final class PostgreSqlManager {

    /**
     * Bounds the readiness polling in waitUntilReady; the failure message there spells out the
     * same 60 seconds as literal text.
     */
    private static final Duration DATABASE_START_TIMEOUT = Duration.ofSeconds(60);

    /**
     * Passed to pg_ctl as -t and used as the wait for the owned server process; stopCluster waits
     * this plus 5 seconds, so pg_ctl's own timeout runs out first.
     */
    private static final Duration DATABASE_STOP_TIMEOUT = Duration.ofSeconds(30);
    /**
     * Superuser name given to initdb -U and used by both root connection helpers.
     */
    private static final String POSTGRES_SUPERUSER = "postgres";
    /**
     * Maintenance database used for root connections, because the application database may not
     * exist yet.
     */
    private static final String POSTGRES_SYSTEM_DATABASE = "postgres";

    private final InstallationLayout installationLayout;
    /**
     * Written only inside synchronized start and stop, but volatile because isRunning reads it
     * without the lock.
     */
    private volatile Process postgreSqlProcess;

    /**
     * Loading the driver class here makes a missing driver fail at construction instead of at the
     * first connection.
     */
    public PostgreSqlManager(InstallationLayout installationLayout) {
        this.installationLayout = installationLayout;
        try {
            Class.forName("org.postgresql.Driver");
        } catch (ClassNotFoundException exception) {
            throw new IllegalStateException(
                    "PostgreSQL JDBC driver is missing from the packaged launcher.",
                    exception);
        }
    }

    /**
     * Counts the cluster as initialized only when the PG_VERSION file that initdb writes exists;
     * an empty data directory does not count.
     */
    public boolean isInitialized() {
        return Files.isRegularFile(
                installationLayout.databaseDataDirectory().resolve("PG_VERSION"));
    }

    /**
     * Returns at once when already initialized, so repeated calls never rerun initdb over existing
     * data.
     */
    public void initializeDataDirectory(DistributionConfig config, SecretConfig secrets) {
        if (isInitialized()) {
            return;
        }

        verifyRuntimeFiles();
        // initdb reads the superuser password from this file via --pwfile; the finally block
        // deletes it on success and on every failure path.
        Path initializationPasswordFile = installationLayout.postgreSqlInitializationPasswordFile();
        try {
            Files.createDirectories(installationLayout.databaseDataDirectory());
            Files.createDirectories(installationLayout.logDirectory());
            // TRUNCATE_EXISTING overwrites any file left over from an earlier interrupted run.
            Files.writeString(
                    initializationPasswordFile,
                    secrets.databaseRootPassword(),
                    StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE,
                    StandardOpenOption.TRUNCATE_EXISTING);

            // With scram-sha-256 for both local and host authentication, every later connection,
            // including the superuser's, needs the root password from SecretConfig.
            List<String> command = List.of(
                    installationLayout.postgreSqlInitDbExecutable().toString(),
                    "-D", installationLayout.databaseDataDirectory().toString(),
                    "-U", POSTGRES_SUPERUSER,
                    "--encoding=UTF8",
                    "--locale=C",
                    "--auth-local=scram-sha-256",
                    "--auth-host=scram-sha-256",
                    "--pwfile=" + initializationPasswordFile);

            // Output is appended, so postgresql-initdb.log accumulates the results of every
            // attempt.
            Process process = new ProcessBuilder(command)
                    .directory(installationLayout.postgreSqlDirectory().toFile())
                    .redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.appendTo(installationLayout.logDirectory()
                            .resolve("postgresql-initdb.log").toFile()))
                    .start();
            // Waits up to 120 seconds; a timeout or a nonzero exit code both count as failure.
            // exitValue is reached only after waitFor has returned true, so it cannot throw for a
            // running process.
            if (!process.waitFor(120, TimeUnit.SECONDS) || process.exitValue() != 0) {
                process.destroyForcibly();
                throw new IllegalStateException(
                        "PostgreSQL data directory initialization failed. "
                                + "Check state/logs/postgresql-initdb.log.");
            }
            // Written only after initdb succeeds; start rewrites the same file before each launch.
            writePostgreSqlConfiguration(config);
        } catch (IOException exception) {
            throw new IllegalStateException(
                    "Could not initialize the private PostgreSQL data directory.", exception);
        } catch (InterruptedException exception) {
            // Restores the interrupt flag before converting the exception, so callers can still
            // see the interruption.
            Thread.currentThread().interrupt();
            throw new IllegalStateException("PostgreSQL initialization was interrupted.", exception);
        } finally {
            try {
                // An IOException here is thrown from finally and replaces any exception already
                // leaving the try block.
                Files.deleteIfExists(initializationPasswordFile);
            } catch (IOException exception) {
                throw new IllegalStateException(
                        "Could not remove transient PostgreSQL initialization credentials.",
                        exception);
            }
        }
    }

    /**
     * Returns without action when the process this instance started is still alive.
     */
    public synchronized void start(DistributionConfig config, SecretConfig secrets) {
        if (postgreSqlProcess != null && postgreSqlProcess.isAlive()) {
            return;
        }
        if (!isInitialized()) {
            throw new IllegalStateException("PostgreSQL data directory has not been initialized.");
        }

        verifyRuntimeFiles();
        try {
            Files.createDirectories(installationLayout.logDirectory());
            // Rewriting the file on each start picks up the current databasePort from config.
            writePostgreSqlConfiguration(config);
            List<String> command = List.of(
                    installationLayout.postgreSqlExecutable().toString(),
                    "-D", installationLayout.databaseDataDirectory().toString(),
                    "-c", "config_file=" + installationLayout.postgreSqlConfigurationFile());
            // Assigned before waitUntilReady, which rereads the field to detect a server that dies
            // during startup.
            postgreSqlProcess = new ProcessBuilder(command)
                    .directory(installationLayout.postgreSqlDirectory().toFile())
                    .redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.appendTo(installationLayout.logDirectory()
                            .resolve("postgresql-console.log").toFile()))
                    .start();
            // A readiness failure propagates as IllegalStateException while the process stays
            // referenced, so a later stop can still end it.
            waitUntilReady(config, secrets.databaseRootPassword());
        } catch (IOException exception) {
            throw new IllegalStateException("Could not start the private PostgreSQL process.", exception);
        }
    }

    /**
     * Needs a running server. The role is ensured before the database because the database is
     * created with that role as owner. Repeating the call resets the role password and leaves an
     * existing database untouched.
     */
    public void provisionApplicationDatabase(DistributionConfig config, SecretConfig secrets) {
        try (Connection connection = openRootConnection(config, secrets.databaseRootPassword())) {
            ensureApplicationRole(connection, secrets.databasePassword());
            ensureApplicationDatabase(connection, config.databaseName());
        } catch (SQLException exception) {
            throw new IllegalStateException(
                    "Could not provision the private PostgreSQL application database.", exception);
        }
    }

    public void changeApplicationPassword(
            DistributionConfig config,
            SecretConfig currentSecrets,
            String newDatabasePassword) {
        if (newDatabasePassword == null || newDatabasePassword.isBlank()) {
            throw new IllegalArgumentException("New database password is required.");
        }
        try (Connection connection = openRootConnection(config, currentSecrets.databaseRootPassword());
                Statement statement = connection.createStatement()) {
            // The password is embedded as a quoted literal rather than a bind parameter, since
            // ALTER ROLE takes no statement parameters. The stored secrets are not updated here.
            statement.execute("ALTER ROLE " + quoteIdentifier("alderia")
                    + " PASSWORD " + quoteLiteral(newDatabasePassword));
        } catch (SQLException exception) {
            throw new IllegalStateException(
                    "Could not change the packaged Community database password.", exception);
        }
    }

    /**
     * Checks whether the application role can log in to the application database with the given password.
     */
    public boolean validateApplicationCredentials(DistributionConfig config, String databasePassword) {
        // Any SQLException yields false, so an unreachable server and a wrong password give the
        // same answer.
        try (Connection ignored = DriverManager.getConnection(
                applicationJdbcUrl(config),
                "alderia",
                databasePassword)) {
            return true;
        } catch (SQLException exception) {
            return false;
        }
    }

    /**
     * Sets a new BCrypt-hashed password for an existing administrator user and reactivates the account.
     */
    public void resetExistingAdministratorPassword(
            DistributionConfig config,
            SecretConfig secrets,
            String administratorUser,
            String newAdministratorPassword) {
        if (administratorUser == null || administratorUser.isBlank()) {
            throw new IllegalArgumentException("Existing platform administrator user is required for recovery.");
        }
        if (newAdministratorPassword == null || newAdministratorPassword.isBlank()) {
            throw new IllegalArgumentException("New platform administrator password is required for recovery.");
        }
        // The BCrypt hash is computed before the connection is opened, so a bad input never
        // reaches the database.
        String passwordHash = new BCryptPasswordEncoder().encode(newAdministratorPassword);
        String updateSql = "UPDATE \"user\" SET password = ?, active = TRUE WHERE id = ?";
        // Connects as superuser to the application database, where the "user" table lives, so the
        // application role's password is not needed.
        try (Connection connection = openApplicationRootConnection(config, secrets.databaseRootPassword());
                PreparedStatement statement = connection.prepareStatement(updateSql)) {
            statement.setString(1, passwordHash);
            statement.setString(2, administratorUser);
            int updatedRows = statement.executeUpdate();
            // Zero matching ids fails here. This IllegalStateException is not an SQLException, so
            // it passes the catch below with its own message.
            if (updatedRows != 1) {
                throw new IllegalStateException(
                        "Administrator recovery requires exactly one existing Community ADMIN user.");
            }
        } catch (SQLException exception) {
            throw new IllegalStateException(
                    "Could not recover the packaged Community administrator password.", exception);
        }
    }

    /**
     * Works from a snapshot of the field. When no owned process is alive and no data directory
     * exists, there is nothing to stop and only the field is cleared.
     */
    public synchronized void stop(DistributionConfig config, SecretConfig secrets) {
        Process process = postgreSqlProcess;
        boolean ownsProcess = process != null && process.isAlive();
        if (!ownsProcess && !isInitialized()) {
            postgreSqlProcess = null;
            return;
        }

        // pg_ctl runs even when this instance does not own a live process, which covers a cluster
        // left running by an earlier launcher.
        stopCluster();
        try {
            // After pg_ctl the owned process has normally exited. Otherwise it gets up to 30
            // seconds, then a plain destroy with 5 more seconds, then a forcible kill.
            if (process != null && process.isAlive() && !process.waitFor(DATABASE_STOP_TIMEOUT.toSeconds(), TimeUnit.SECONDS)) {
                process.destroy();
                if (!process.waitFor(5, TimeUnit.SECONDS)) {
                    process.destroyForcibly();
                }
            }
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
            // On interrupt the owned process is killed at once instead of waiting out the grace
            // period.
            if (process != null) {
                process.destroyForcibly();
            }
        } finally {
            // Cleared on every path, so isRunning reports false after stop even if the kill did
            // not finish.
            postgreSqlProcess = null;
        }
    }

    /** Stops the cluster through pg_ctl even when this instance did not start the process. */
    public void stopDetached(DistributionConfig config, SecretConfig secrets) {
        // Leaves postgreSqlProcess untouched, so a process this instance started still appears in
        // isRunning until stop is called.
        if (isInitialized()) {
            stopCluster();
        }
    }

    /**
     * Reflects only the process this instance started; a server launched elsewhere reports false.
     */
    public boolean isRunning() {
        Process process = postgreSqlProcess;
        return process != null && process.isAlive();
    }

    /**
     * Looks up the role in pg_roles. On the first call the role is created with LOGIN; on later
     * calls only its password is reset.
     */
    private void ensureApplicationRole(Connection connection, String databasePassword) throws SQLException {
        boolean roleExists;
        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT 1 FROM pg_roles WHERE rolname = ?")) {
            statement.setString(1, "alderia");
            try (ResultSet resultSet = statement.executeQuery()) {
                roleExists = resultSet.next();
            }
        }

        try (Statement statement = connection.createStatement()) {
            if (!roleExists) {
                statement.execute("CREATE ROLE " + quoteIdentifier("alderia")
                        + " LOGIN PASSWORD " + quoteLiteral(databasePassword));
            } else {
                statement.execute("ALTER ROLE " + quoteIdentifier("alderia")
                        + " PASSWORD " + quoteLiteral(databasePassword));
            }
        }
    }

    /**
     * The configured name passes through quoteIdentifier, so a name like my-db throws
     * IllegalArgumentException before any SQL is sent.
     */
    private void ensureApplicationDatabase(Connection connection, String databaseName) throws SQLException {
        boolean databaseExists;
        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT 1 FROM pg_database WHERE datname = ?")) {
            statement.setString(1, databaseName);
            try (ResultSet resultSet = statement.executeQuery()) {
                databaseExists = resultSet.next();
            }
        }
        if (!databaseExists) {
            try (Statement statement = connection.createStatement()) {
                statement.execute("CREATE DATABASE " + quoteIdentifier(databaseName)
                        + " OWNER " + quoteIdentifier("alderia")
                        + " ENCODING 'UTF8'");
            }
        }
    }

    /**
     * Tries a SELECT 1 every 500 ms until 60 seconds have passed. Each attempt can also spend up
     * to the 2-second connect timeout. The last SQLException becomes the cause of the timeout
     * error.
     */
    private void waitUntilReady(DistributionConfig config, String rootPassword) {
        Instant deadline = Instant.now().plus(DATABASE_START_TIMEOUT);
        SQLException lastException = null;
        while (Instant.now().isBefore(deadline)) {
            Process process = postgreSqlProcess;
            // Checking liveness on each round makes a crashed server fail fast instead of waiting
            // out the full minute.
            if (process == null || !process.isAlive()) {
                throw new IllegalStateException("PostgreSQL exited before becoming ready.");
            }
            try (Connection connection = openRootConnection(config, rootPassword);
                    Statement statement = connection.createStatement()) {
                statement.execute("SELECT 1");
                return;
            } catch (SQLException exception) {
                lastException = exception;
                try {
                    Thread.sleep(500);
                } catch (InterruptedException interruptedException) {
                    Thread.currentThread().interrupt();
                    throw new IllegalStateException(
                            "PostgreSQL readiness wait was interrupted.", interruptedException);
                }
            }
        }
        throw new IllegalStateException(
                "PostgreSQL did not become ready within 60 seconds.", lastException);
    }

    /**
     * Runs pg_ctl stop in fast mode with -w. All failures are absorbed: a launch error is ignored,
     * and a timeout or nonzero exit only kills the pg_ctl process, not the server.
     */
    private void stopCluster() {
        try {
            Process process = new ProcessBuilder(
                    installationLayout.postgreSqlControlExecutable().toString(),
                    "stop",
                    "-D", installationLayout.databaseDataDirectory().toString(),
                    "-m", "fast",
                    "-w",
                    "-t", Long.toString(DATABASE_STOP_TIMEOUT.toSeconds()))
                    .directory(installationLayout.postgreSqlDirectory().toFile())
                    .redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.appendTo(installationLayout.logDirectory()
                            .resolve("postgresql-stop.log").toFile()))
                    .start();
            if (!process.waitFor(DATABASE_STOP_TIMEOUT.toSeconds() + 5, TimeUnit.SECONDS)
                    || process.exitValue() != 0) {
                process.destroyForcibly();
            }
        } catch (IOException ignored) {
            // A failure to launch pg_ctl is ignored.
        } catch (InterruptedException exception) {
            // Restores the interrupt flag and returns, letting stop handle the interruption for
            // the owned process.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Used for readiness checks and provisioning, where the application database may not exist
     * yet.
     */
    private Connection openRootConnection(DistributionConfig config, String rootPassword) throws SQLException {
        return DriverManager.getConnection(systemJdbcUrl(config), POSTGRES_SUPERUSER, rootPassword);
    }

    private Connection openApplicationRootConnection(DistributionConfig config, String rootPassword)
            throws SQLException {
        return DriverManager.getConnection(applicationJdbcUrl(config), POSTGRES_SUPERUSER, rootPassword);
    }

    private void writePostgreSqlConfiguration(DistributionConfig config) throws IOException {
        Files.createDirectories(installationLayout.databaseDirectory());
        String configuration = """
                # Gerado pelo launcher Community; o cluster permanece privado em loopback.
                data_directory = '%s'
                hba_file = '%s'
                ident_file = '%s'
                listen_addresses = '127.0.0.1'
                port = %d
                max_connections = 40
                logging_collector = off
                """.formatted(
                toPostgreSqlPath(installationLayout.databaseDataDirectory()),
                toPostgreSqlPath(installationLayout.databaseDataDirectory().resolve("pg_hba.conf")),
                toPostgreSqlPath(installationLayout.databaseDataDirectory().resolve("pg_ident.conf")),
                config.databasePort());
        // Replaces the whole file each time, so manual edits to it do not survive a start.
        Files.writeString(
                installationLayout.postgreSqlConfigurationFile(),
                configuration,
                StandardCharsets.UTF_8,
                StandardOpenOption.CREATE,
                StandardOpenOption.TRUNCATE_EXISTING);
    }

    /**
     * Checks all three executables, even though each caller launches only one of them, so an
     * incomplete runtime fails early with a single repair message.
     */
    private void verifyRuntimeFiles() {
        if (!Files.isRegularFile(installationLayout.postgreSqlExecutable())
                || !Files.isRegularFile(installationLayout.postgreSqlInitDbExecutable())
                || !Files.isRegularFile(installationLayout.postgreSqlControlExecutable())) {
            throw new IllegalStateException(
                    "The packaged PostgreSQL runtime is missing or incomplete. Run the installer repair.");
        }
    }

    /**
     * The pgjdbc timeouts are in seconds: connecting is capped at 2 seconds and socket reads at 5,
     * which keeps each readiness attempt short.
     */
    private static String systemJdbcUrl(DistributionConfig config) {
        return "jdbc:postgresql://127.0.0.1:" + config.databasePort()
                + "/" + POSTGRES_SYSTEM_DATABASE + "?connectTimeout=2&socketTimeout=5";
    }

    private static String applicationJdbcUrl(DistributionConfig config) {
        return "jdbc:postgresql://127.0.0.1:" + config.databasePort()
                + "/" + config.databaseName() + "?connectTimeout=2&socketTimeout=5";
    }

    /**
     * Example: C:\pg\it's data becomes C:/pg/it''s data once absolute, so backslashes cannot act
     * as escapes and the quote is doubled inside the single-quoted value.
     */
    private static String toPostgreSqlPath(Path path) {
        return path.toAbsolutePath().normalize().toString().replace('\\', '/').replace("'", "''");
    }

    /**
     * Accepts only ASCII letters, digits and underscores; null or empty input is rejected because
     * the pattern needs at least one character. Double quoting keeps case, so Alderia and alderia
     * would be different names.
     */
    private static String quoteIdentifier(String identifier) {
        if (identifier == null || !identifier.matches("[A-Za-z0-9_]+")) {
            throw new IllegalArgumentException("Invalid PostgreSQL identifier.");
        }
        return "\"" + identifier + "\"";
    }

    /**
     * Doubles single quotes, so pa'ss becomes 'pa''ss'. A null value throws NullPointerException
     * from replace.
     */
    private static String quoteLiteral(String value) {
        return "'" + value.replace("'", "''") + "'";
    }
}
