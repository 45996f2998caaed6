/*
 * Tests configuration changes against one installation that is initialized and running for the
 * whole class. The changes go through ConfigurationDialog, through
 * ServerCoordinator.updateConfiguration, and through ReuseDatabaseDialog for a retained database.
 * The tests share the coordinator, the store and the saved settings, so each test first starts or
 * stops the coordinator as it needs and reads the settings afresh. Results are checked in the
 * files on disk, by asking PostgreSqlManager to validate credentials, and by the HTTP status of
 * the role list requested through the frontend. failsWithoutPostgres moves the postgres executable
 * aside to make a database start fail.
 */
package com.alderia.community.dist.ui;

import static com.alderia.community.dist.StandIn.all;
import static com.alderia.community.dist.StandIn.basic;
import static com.alderia.community.dist.StandIn.onEdt;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alderia.community.dist.StandIn;
import com.alderia.community.dist.config.ConfigStore;
import com.alderia.community.dist.config.DistributionConfig;
import com.alderia.community.dist.config.SecretConfig;
import com.alderia.community.dist.runtime.InstallationLayout;
import com.alderia.community.dist.runtime.PostgreSqlManager;
import com.alderia.community.dist.runtime.ServerCoordinator;
import com.alderia.community.dist.runtime.ServerStatus;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;

/** J5, J6 and J7: configuration changes, ADMIN recovery and reuse of a retained database. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class ConfigurationTest {
    private InstallationLayout layout;
    private ConfigStore store;
    private ServerCoordinator coordinator;

    @BeforeAll
    void configure() throws Exception {
        layout = StandIn.install();
        coordinator = StandIn.configured(layout);
        store = StandIn.store(layout);
    }

    @AfterAll
    void close() {
        coordinator.close();
    }

    @Test
    void saveAndRestartRefusesBadInputThenAppliesEveryChange() throws Exception {
        var old = store.loadDistributionConfig().orElseThrow();
        var runtimeBefore = Files.readAllBytes(layout.configDirectory().resolve("runtime.json"));
        var secretsBefore = Files.readAllBytes(layout.configDirectory().resolve("secrets.dpapi"));
        var dialog = openDialog();
        // Each bad input keeps the dialog open with a message; an empty password field means the
        // current password is kept.
        save(dialog, "alderia", "", "chief", "", "8095");
        StandIn.awaitLabel(dialog, "A new Admin password is required when changing the platform Admin user.");
        save(dialog, "alderia", "", "chief", "short", "8095");
        StandIn.awaitLabel(dialog, "New Admin password must contain at least 10 characters.");
        save(dialog, "alderia", "short", "admin", "", "8095");
        StandIn.awaitLabel(dialog, "New database password must contain at least 10 characters.");
        save(dialog, "alderia", "", "admin", "", "port");
        StandIn.awaitLabel(dialog, "Application port must be a number between 1024 and 65535.");
        // None of the refused saves changed either settings file.
        assertArrayEquals(runtimeBefore, Files.readAllBytes(layout.configDirectory().resolve("runtime.json")));
        assertArrayEquals(secretsBefore, Files.readAllBytes(layout.configDirectory().resolve("secrets.dpapi")));

        var port = StandIn.freePort();
        // The accepted save changes the database password, the admin user and password and the
        // frontend port at once; the dialog only closes once the change is applied.
        save(dialog, old.databaseName(), "newdbpassword1", "chief", "chiefpassword1", Integer.toString(port));
        awaitClosed(dialog);
        var config = store.loadDistributionConfig().orElseThrow();
        // Only the frontend port and the admin user differ from the old settings, and the database
        // user stays alderia.
        assertEquals(new DistributionConfig(old.databaseName(), "alderia", old.databasePort(), old.backendPort(), port, "chief"), config);
        var secrets = store.loadSecretConfig().orElseThrow();
        assertEquals("newdbpassword1", secrets.databasePassword());
        assertEquals("chiefpassword1", secrets.platformAdminPassword());
        assertEquals(ServerStatus.RUNNING, coordinator.status());
        assertEquals(200, roles(config, "chief", "chiefpassword1"));
        // The previous admin login no longer works after the change.
        assertEquals(401, roles(config, old.platformAdminUser(), StandIn.SECRETS.platformAdminPassword()));
        assertTrue(new PostgreSqlManager(layout).validateApplicationCredentials(config, "newdbpassword1"));

        var renamed = openDialog();
        // Renaming the database with both password fields empty keeps both passwords, so the chief
        // login still works afterwards.
        save(renamed, "alderia_two", "", "chief", "", Integer.toString(port));
        awaitClosed(renamed);
        assertEquals("alderia_two", store.loadDistributionConfig().orElseThrow().databaseName());
        assertEquals(200, roles(store.loadDistributionConfig().orElseThrow(), "chief", "chiefpassword1"));
    }

    @Test
    void aFailedUpdateRestoresTheOldSettingsAndCredentials() throws Exception {
        // Another test may have left the coordinator stopped or in ERROR, so it is started first.
        coordinator.start().get(2, TimeUnit.MINUTES);
        var old = store.loadDistributionConfig().orElseThrow();
        var oldSecrets = store.loadSecretConfig().orElseThrow();
        // Holding a loopback socket on the new frontend port keeps the frontend from binding it,
        // so the update fails there.
        try (var taken = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            var update = new DistributionConfig(old.databaseName(), "alderia", old.databasePort(), old.backendPort(),
                    taken.getLocalPort(), old.platformAdminUser());
            var failure = assertThrows(ExecutionException.class, () -> coordinator
                    .updateConfiguration(update, "otherdbpassword1", "otheradminpass1").get(3, TimeUnit.MINUTES));
            assertEquals("Could not start packaged Community frontend server.", failure.getCause().getMessage());
        }
        // The failed update leaves status ERROR, but the saved settings and secrets are still the
        // old ones.
        assertEquals(ServerStatus.ERROR, coordinator.status());
        assertEquals(old, store.loadDistributionConfig().orElseThrow());
        assertEquals(oldSecrets, store.loadSecretConfig().orElseThrow());
        failsWithoutPostgres(() -> coordinator.updateConfiguration(old, "otherdbpassword1", null).get(3, TimeUnit.MINUTES));
        assertEquals(ServerStatus.ERROR, coordinator.status());
        assertEquals(oldSecrets, store.loadSecretConfig().orElseThrow());
        coordinator.start().get(2, TimeUnit.MINUTES);
        // After a restart the old database password still works and the attempted one does not, so
        // the database kept its password.
        assertTrue(new PostgreSqlManager(layout).validateApplicationCredentials(old, oldSecrets.databasePassword()));
        assertFalse(new PostgreSqlManager(layout).validateApplicationCredentials(old, "otherdbpassword1"));
        assertEquals(200, roles(old, old.platformAdminUser(), oldSecrets.platformAdminPassword()));
    }

    @Test
    void aRejectedAdminPasswordIsResetInTheDatabase() throws Exception {
        coordinator.start().get(2, TimeUnit.MINUTES);
        var config = store.loadDistributionConfig().orElseThrow();
        var secrets = store.loadSecretConfig().orElseThrow();
        // The admin password is changed directly through the backend API, so the saved password no
        // longer matches the account.
        var changedElsewhere = StandIn.http("POST", "http://127.0.0.1:" + config.backendPort() + "/api/secured/user",
                basic(config.platformAdminUser(), secrets.platformAdminPassword()),
                "{\"id\":\"" + config.platformAdminUser() + "\",\"active\":true,\"userRoles\":[\"ROLE_ADMIN\"],"
                        + "\"password\":\"changedelsewhere1\"}");
        assertEquals(200, changedElsewhere.statusCode());

        // Supplying only a new admin password recovers access: the account takes that password and
        // the store saves it.
        coordinator.updateConfiguration(config, null, "recoveredpass12").get(3, TimeUnit.MINUTES);
        assertEquals("recoveredpass12", store.loadSecretConfig().orElseThrow().platformAdminPassword());
        assertEquals(200, roles(config, config.platformAdminUser(), "recoveredpass12"));
        assertEquals(401, roles(config, config.platformAdminUser(), "changedelsewhere1"));
    }

    @Test
    void reuseDialogRefusesEmptyAndWrongPasswordsAndSavesTheRightOne() throws Exception {
        // Retained-database validation runs with the servers stopped.
        coordinator.stop().get(2, TimeUnit.MINUTES);
        var config = store.loadDistributionConfig().orElseThrow();
        var secrets = store.loadSecretConfig().orElseThrow();
        var marker = layout.reuseValidationMarker();
        // The marker stays in place until a validation succeeds.
        Files.writeString(marker, "");
        // Without postgres even the right password fails and leaves status ERROR.
        failsWithoutPostgres(() -> coordinator.validateRetainedDatabasePassword(secrets.databasePassword())
                .get(2, TimeUnit.MINUTES));
        assertEquals(ServerStatus.ERROR, coordinator.status());
        // With a wrong database password saved, validating the saved password fails.
        store.save(config, new SecretConfig(secrets.databaseRootPassword(), "wrongpassword1", secrets.platformAdminPassword()));
        assertThrows(ExecutionException.class,
                () -> coordinator.validateSavedRetainedDatabasePassword().get(2, TimeUnit.MINUTES));

        var cancelled = show(marker);
        // Pressing Cancelar makes showDialog return false.
        StandIn.press(StandIn.window(ReuseDatabaseDialog.class), "Cancelar");
        assertFalse(cancelled.get(10, TimeUnit.SECONDS));

        var shown = show(marker);
        var dialog = StandIn.window(ReuseDatabaseDialog.class);
        // Empty and wrong passwords each show their own message and leave the marker in place.
        for (var attempt : new String[][] {{"", "Database password is required to reuse retained data."},
                {"wrongpassword1", "The database password is not valid for this retained instance."}}) {
            onEdt(() -> {
                all(dialog, JPasswordField.class, field -> true).getFirst().setText(attempt[0]);
                return null;
            });
            StandIn.press(dialog, "Validar e reutilizar banco");
            StandIn.awaitLabel(dialog, attempt[1]);
            assertTrue(Files.exists(marker));
        }
        onEdt(() -> {
            all(dialog, JPasswordField.class, field -> true).getFirst().setText(secrets.databasePassword());
            return null;
        });
        StandIn.press(dialog, "Validar e reutilizar banco");
        // The right password makes showDialog return true, removes the marker and is saved, so the
        // stored secrets match the originals again.
        assertTrue(shown.get(2, TimeUnit.MINUTES));
        assertFalse(Files.exists(marker));
        assertEquals(secrets, store.loadSecretConfig().orElseThrow());
    }

    /** Runs the action while the packaged postgres.exe is missing, so the database cannot start. */
    private void failsWithoutPostgres(Callable<?> action) throws Exception {
        var postgres = layout.postgreSqlExecutable();
        // The executable is renamed to postgres.moved beside it, and the finally moves it back
        // even when the assertion fails, so later tests can start the database.
        var moved = Files.move(postgres, postgres.resolveSibling("postgres.moved"));
        try {
            assertThrows(ExecutionException.class, action::call);
        } finally {
            Files.move(moved, postgres);
        }
    }

    private ConfigurationDialog openDialog() throws Exception {
        return onEdt(() -> {
            var dialog = new ConfigurationDialog(store, coordinator);
            dialog.setVisible(true);
            return dialog;
        });
    }

    private CompletableFuture<Boolean> show(java.nio.file.Path marker) {
        var shown = new CompletableFuture<Boolean>();
        // showDialog returns only when the dialog closes, so it runs from invokeLater and hands
        // its answer to the future while the test presses buttons.
        SwingUtilities.invokeLater(() -> shown.complete(new ReuseDatabaseDialog(coordinator, marker).showDialog()));
        return shown;
    }

    private static void save(ConfigurationDialog dialog, String databaseName, String databasePassword,
            String adminUser, String adminPassword, String port) throws Exception {
        onEdt(() -> {
            // Only exact JTextField instances count, which leaves out password fields; indexes
            // follow component order, and index 1 is left unchanged.
            var texts = all(dialog, JTextField.class, field -> field.getClass() == JTextField.class);
            texts.get(0).setText(databaseName);
            texts.get(2).setText(adminUser);
            texts.get(3).setText(port);
            var passwords = all(dialog, JPasswordField.class, field -> true);
            passwords.get(0).setText(databasePassword);
            passwords.get(1).setText(adminPassword);
            return null;
        });
        StandIn.press(dialog, "Save and restart");
    }

    private static void awaitClosed(ConfigurationDialog dialog) throws InterruptedException {
        // The dialog stops being displayable once it is disposed, which a successful save can take
        // up to three minutes to reach.
        StandIn.await("configuration applied", Duration.ofMinutes(3), () -> !dialog.isDisplayable());
    }

    private static int roles(DistributionConfig config, String user, String password) {
        // The role list is requested through the frontend port, so the status reflects both the
        // proxy and the login.
        return StandIn.http("GET", "http://127.0.0.1:" + config.frontendPort() + "/api/secured/user/rolelist",
                basic(user, password), null).statusCode();
    }
}
