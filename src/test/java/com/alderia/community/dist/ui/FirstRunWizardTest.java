/*
 * Drives FirstRunWizard through its Swing controls on installations made by StandIn.install. show
 * builds the wizard on the event thread and turns the boolean from showWizard into a future, so
 * the test thread can act on the open window and read the outcome later. submit fills the two
 * password fields and the port field on the event thread, then clicks the English submit button.
 * One test goes from rejected input to a configured, running platform checked over HTTP; the other
 * cancels a Portuguese wizard and checks that nothing was configured or started.
 */
package com.alderia.community.dist.ui;

import static com.alderia.community.dist.StandIn.all;
import static com.alderia.community.dist.StandIn.basic;
import static com.alderia.community.dist.StandIn.button;
import static com.alderia.community.dist.StandIn.http;
import static com.alderia.community.dist.StandIn.onEdt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alderia.community.dist.StandIn;
import com.alderia.community.dist.runtime.ServerCoordinator;
import com.alderia.community.dist.runtime.ServerStatus;

import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** J1: first run through the setup wizard. */
class FirstRunWizardTest {

    @Test
    void configureAndStartRefusesBadInputThenInitializesTheWholePlatform() throws Exception {
        var layout = StandIn.install();
        var store = StandIn.store(layout);
        var coordinator = new ServerCoordinator(layout, store);
        try {
            // The future completes only once showWizard returns, so the checks below run while the
            // wizard is still open.
            var shown = show(coordinator, false);
            var wizard = StandIn.window(FirstRunWizard.class);
            var port = StandIn.freePort();
            // Each rejected submission breaks a single field and keeps the others valid, so the
            // awaited label names only that rule.
            submit(wizard, "short", "adminpassword1", Integer.toString(port));
            StandIn.awaitLabel(wizard, "The database password must contain at least 10 characters.");
            submit(wizard, "dbpassword123", "adminpassword1", "80a");
            // A port that is not a number and a number below 1024 are expected to give different
            // messages.
            StandIn.awaitLabel(wizard, "Application port must be a number between 1024 and 65535.");
            submit(wizard, "dbpassword123", "adminpassword1", "80");
            StandIn.awaitLabel(wizard, "Frontend port must be between 1024 and 65535.");
            // None of the rejected submissions may have written the runtime configuration.
            assertFalse(Files.exists(layout.configDirectory().resolve("runtime.json")));

            submit(wizard, "dbpassword123", "adminpassword1", Integer.toString(port));
            // The wait is long because this valid submission initializes and starts the whole
            // platform before showWizard returns true.
            assertTrue(shown.get(3, TimeUnit.MINUTES));
            assertTrue(store.isConfigured());
            assertEquals(ServerStatus.RUNNING, coordinator.status());
            // Local connections to the private cluster need the password too.
            assertTrue(Files.readAllLines(layout.databaseDataDirectory().resolve("pg_hba.conf")).stream()
                    .noneMatch(line -> !line.startsWith("#") && line.contains("trust")));
            // The application is reached on the port typed into the wizard.
            var app = "http://127.0.0.1:" + port;
            assertTrue(http("GET", app + "/app/", null, null).body().contains("AldeRia Community"));
            assertTrue(http("GET", app + "/health-status", null, null).body().contains("\"UP\""));
            // The admin password entered in the wizard must authenticate against the running
            // backend.
            var roles = http("GET", app + "/api/secured/user/rolelist", basic("admin", "adminpassword1"), null);
            assertEquals(200, roles.statusCode());
            assertTrue(roles.body().contains("ROLE_ADMIN"));
            // The backend was restarted without the first-user bootstrap.
            assertEquals(403, http("POST", app + "/api/open/createdefaultuser", null, "").statusCode());
            // J13: the backend ran the application through CommunityBackendBootstrap with the packaged R.
            var log = Files.readString(layout.logDirectory().resolve("alderia-community.log"));
            assertTrue(log.contains("started by com.alderia.community.dist.bootstrap.CommunityBackendBootstrap"));
            // The Rscript path in the log must be the one from the installation layout.
            assertTrue(log.contains("Rscript=" + layout.rScriptExecutable()));
        } finally {
            // Closing in finally runs even when an assertion above fails.
            coordinator.close();
        }
    }

    @Test
    void portugueseWizardCancelsWithoutStartingAnything() throws Exception {
        var layout = StandIn.install();
        var store = StandIn.store(layout);
        Files.createDirectories(layout.configDirectory());
        // This is written before show reads isPortugueseUserInterface, so the wizard opens in
        // Portuguese.
        Files.writeString(layout.configDirectory().resolve("ui-language.txt"), "pt-BR\n");
        var coordinator = new ServerCoordinator(layout, store);
        try {
            var shown = show(coordinator, store.isPortugueseUserInterface());
            var wizard = StandIn.window(FirstRunWizard.class);
            assertEquals("Configuração AldeRia Community", wizard.getTitle());
            onEdt(() -> {
                // The submit button is only looked up under its Portuguese label, not clicked.
                button(wizard, "Configurar e iniciar");
                button(wizard, "Cancelar").doClick();
                return null;
            });
            // A false result means the wizard was cancelled; the wait is short because nothing
            // starts.
            assertFalse(shown.get(30, TimeUnit.SECONDS));
            assertFalse(store.isConfigured());
            assertEquals(ServerStatus.STOPPED, coordinator.status());
        } finally {
            coordinator.close();
        }
    }

    /**
     * The future is completed on the event thread with the value showWizard returns.
     */
    private static CompletableFuture<Boolean> show(ServerCoordinator coordinator, boolean portuguese) {
        var shown = new CompletableFuture<Boolean>();
        SwingUtilities.invokeLater(() -> shown.complete(new FirstRunWizard(coordinator, portuguese).showWizard()));
        return shown;
    }

    private static void submit(FirstRunWizard wizard, String databasePassword, String adminPassword, String port)
            throws Exception {
        onEdt(() -> {
            // Password fields are taken in component order: the first is the database password,
            // the second the admin password.
            var passwords = all(wizard, JPasswordField.class, field -> true);
            passwords.get(0).setText(databasePassword);
            passwords.get(1).setText(adminPassword);
            // The exact class check skips JTextField subclasses such as JPasswordField, and the
            // port is the last plain text field.
            all(wizard, JTextField.class, field -> field.getClass() == JTextField.class).getLast().setText(port);
            // The English label means this helper only works on a wizard opened with portuguese
            // false.
            button(wizard, "Configure and start").doClick();
            return null;
        });
    }
}
