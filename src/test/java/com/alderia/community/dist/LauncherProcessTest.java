/*
 * Drives the launcher as a separate process against one installation that is set up and configured
 * once for the whole class, and judges each launch by its exit code and by the HTTP status of the
 * app URL. configure builds the layout and runs the first configuration through
 * StandIn.configured. It then reads back the saved settings and secrets, which the tests need for
 * URLs and for starting servers directly. Each test that starts a launcher keeps it in primary,
 * and exitPrimary ends it afterwards by launching again with --exit, so every test begins with no
 * primary running.
 */
package com.alderia.community.dist;

import static com.alderia.community.dist.StandIn.appUrl;
import static com.alderia.community.dist.StandIn.exitCode;
import static com.alderia.community.dist.StandIn.launch;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alderia.community.dist.config.DistributionConfig;
import com.alderia.community.dist.config.SecretConfig;
import com.alderia.community.dist.runtime.BackendManager;
import com.alderia.community.dist.runtime.InstallationLayout;
import com.alderia.community.dist.runtime.PostgreSqlManager;
import com.alderia.community.dist.runtime.SingleInstanceController;

import java.nio.file.Files;
import java.time.Duration;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;

/** J2, J7, J8 and J9: the launcher started as its own process on a configured installation. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class LauncherProcessTest {
    private InstallationLayout layout;
    private DistributionConfig config;
    private SecretConfig secrets;
    private Process primary;

    @BeforeAll
    void configure() throws Exception {
        layout = StandIn.install();
        // Only the configured installation is kept; the coordinator that configured it is closed
        // straight away.
        StandIn.configured(layout).close();
        config = StandIn.store(layout).loadDistributionConfig().orElseThrow();
        secrets = StandIn.store(layout).loadSecretConfig().orElseThrow();
    }

    @AfterEach
    void exitPrimary() throws Exception {
        // A test may already have ended the primary itself, as the shutdown-for-update case does,
        // so --exit is only sent while it is still alive; that launch's exit code is waited for
        // but not checked.
        if (primary != null && primary.isAlive()) {
            exitCode(launch(layout, "--exit"));
            primary.waitFor();
        }
    }

    @Test
    void aLaterLaunchStartsThePlatformByItself() throws Exception {
        primary = launch(layout);
        awaitApp(200);
        assertTrue(primary.isAlive());
    }

    @Test
    void aValidSavedPasswordForARetainedDatabaseClearsTheMarkerAndStarts() throws Exception {
        // An empty marker file at this path makes the launch check the saved database password
        // before starting, and a good start must delete it.
        Files.writeString(layout.reuseValidationMarker(), "");
        primary = launch(layout);
        awaitApp(200);
        assertFalse(Files.exists(layout.reuseValidationMarker()));
    }

    @Test
    void secondLaunchesShowStopOrEndTheRunningLauncher() throws Exception {
        primary = launch(layout);
        awaitApp(200);
        // With a primary running, a plain second launch ends with 0 and the platform still answers
        // 200, while --stop also ends with 0 but leaves the app URL unanswered (-1) and the
        // primary process alive.
        assertEquals(0, exitCode(launch(layout)));
        assertEquals(200, StandIn.status(appUrl(config)));
        assertEquals(0, exitCode(launch(layout, "--stop")));
        assertEquals(-1, StandIn.status(appUrl(config)));
        assertTrue(primary.isAlive());
        assertEquals(0, exitCode(launch(layout, "--shutdown-for-update")));
        StandIn.await("primary ended", Duration.ofSeconds(10), () -> !primary.isAlive());

        // While this JVM holds the single-instance slot and no launcher answers on it, a new
        // launch must end with code 2.
        try (var holder = new SingleInstanceController(layout.stateDirectory())) {
            assertTrue(holder.isPrimary());
            assertEquals(2, exitCode(launch(layout)));
        }
    }

    @Test
    void shutdownFlagsWithNoLauncherStopTheDetachedServers() throws Exception {
        var database = new PostgreSqlManager(layout);
        var backend = new BackendManager(layout);
        // Both servers are started here with no launcher at all; the finally stops them again so
        // they do not outlive a failed assertion.
        database.start(config, secrets);
        backend.start(config, secrets, false);
        try {
            assertEquals(0, exitCode(launch(layout, "--shutdown-for-uninstall")));
            StandIn.await("detached servers stopped", Duration.ofSeconds(20),
                    () -> !backend.isRunning() && !database.isRunning());
        } finally {
            backend.stop(config, secrets);
            database.stop(config, secrets);
        }
    }

    /**
     * Polls the app URL every 100 ms for up to two minutes until it returns the wanted status; an
     * unanswered request counts as -1.
     */
    private void awaitApp(int status) throws InterruptedException {
        StandIn.await("platform answers " + status, Duration.ofMinutes(2), () -> StandIn.status(appUrl(config)) == status);
    }
}
