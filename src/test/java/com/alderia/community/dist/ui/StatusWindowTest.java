/*
 * Exercises StatusWindow against one installation configured once for the whole class; the
 * PER_CLASS lifecycle lets @BeforeAll and @AfterAll be instance methods that share these fields.
 * Each test opens a new window on the event thread. It drives the window through its buttons, the
 * tray icon's popup menu or synthetic mouse events, then checks the coordinator's status and
 * whether the application URL and database port answer. After each test the servers are stopped
 * and the window and its tray icon are removed. Window placement is read back through ConfigStore.
 */
package com.alderia.community.dist.ui;

import static com.alderia.community.dist.StandIn.all;
import static com.alderia.community.dist.StandIn.appUrl;
import static com.alderia.community.dist.StandIn.basic;
import static com.alderia.community.dist.StandIn.button;
import static com.alderia.community.dist.StandIn.hasLabel;
import static com.alderia.community.dist.StandIn.onEdt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alderia.community.dist.StandIn;
import com.alderia.community.dist.config.ConfigStore;
import com.alderia.community.dist.config.ControlWindowPosition;
import com.alderia.community.dist.config.DistributionConfig;
import com.alderia.community.dist.runtime.InstallationLayout;
import com.alderia.community.dist.runtime.ServerCoordinator;
import com.alderia.community.dist.runtime.ServerStatus;

import java.awt.Desktop;
import java.awt.GraphicsEnvironment;
import java.awt.MenuItem;
import java.awt.Point;
import java.awt.PopupMenu;
import java.awt.Rectangle;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.TimeUnit;

import javax.swing.JTextArea;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;

/** J3, J10, J11 and J12: the control window and its tray menu on a configured installation. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class StatusWindowTest {
    private InstallationLayout layout;
    private ConfigStore store;
    private ServerCoordinator coordinator;
    private DistributionConfig config;
    /**
     * This field is replaced by every open call, and closeWindow always acts on the latest window.
     */
    private StatusWindow window;

    @BeforeAll
    void configure() throws Exception {
        layout = StandIn.install();
        coordinator = StandIn.configured(layout);
        // Stopping here means the first test starts from STOPPED, as later tests do after
        // closeWindow.
        coordinator.stop().get(1, TimeUnit.MINUTES);
        store = StandIn.store(layout);
        // The test methods read ports, URL and admin user from this configuration.
        config = store.loadDistributionConfig().orElseThrow();
    }

    @AfterEach
    void closeWindow() throws Exception {
        // Tests that leave the servers running must not carry them into the next test.
        coordinator.stop().get(1, TimeUnit.MINUTES);
        onEdt(() -> {
            // The tray icon is removed as well as the window, so the next window's icon is the one
            // found at index 0 of getTrayIcons.
            window.removeTrayIcon();
            window.dispose();
            return null;
        });
    }

    @AfterAll
    void close() {
        coordinator.close();
    }

    @Test
    void buttonsAndTrayMenuStartAndStopEveryServer() throws Exception {
        window = open();
        StandIn.press(window, "Start platform");
        awaitStatus(ServerStatus.RUNNING);
        assertEquals(200, StandIn.status(appUrl(config)));
        // While running, Start is disabled and both Stop and Open are enabled.
        assertTrue(onEdt(() -> !button(window, "Start platform").isEnabled() && button(window, "Stop platform").isEnabled()
                && button(window, "Open platform").isEnabled()));
        StandIn.press(window, "Stop platform");
        awaitStatus(ServerStatus.STOPPED);
        assertEquals(-1, StandIn.status(appUrl(config)));
        // Stopped also means the database port refuses connections, not just the application.
        assertFalse(portAnswers(config.databasePort()));
        assertTrue(onEdt(() -> button(window, "Start platform").isEnabled() && !button(window, "Stop platform").isEnabled()));

        assertTrue(SystemTray.isSupported(), "a system tray is needed (trayer under Xvfb)");
        // Only one tray icon is expected, because closeWindow removes each window's icon.
        var menu = SystemTray.getSystemTray().getTrayIcons()[0].getPopupMenu();
        assertFalse(item(menu, "Stop AldeRia Community Edition").isEnabled());
        // click calls the item's listeners directly on the test thread, so the status is awaited
        // rather than read at once.
        click(item(menu, "Start AldeRia Community Edition"));
        awaitStatus(ServerStatus.RUNNING);
        assertEquals(200, StandIn.status(appUrl(config)));
        click(item(menu, "Stop AldeRia Community Edition"));
        awaitStatus(ServerStatus.STOPPED);
        assertEquals(-1, StandIn.status(appUrl(config)));
        // The "—" header button hides the window; it is not disposed, so "Show control" can bring
        // it back.
        StandIn.press(window, "—");
        assertFalse(onEdt(window::isVisible));
        click(item(menu, "Show control"));
        // Visibility is polled because the menu action may post its work to the event thread.
        StandIn.await("control shown", Duration.ofSeconds(5), window::isVisible);
    }

    @Test
    void diagnosticsShowRedactedLogsCopyThemAndOpenTheFolder() throws Exception {
        // The log holds a password, a Basic credential, a JDBC URL password and the user's home
        // path, and each must be masked.
        Files.writeString(layout.logDirectory().resolve("alderia-community.log"),
                "login password=hunter2 with Authorization: Basic YWRtaW46cHc=\n"
                        + "url jdbc:postgresql://127.0.0.1/db?password=secret1&user=x in "
                        + System.getProperty("user.home") + "/logs\n");
        window = open();
        StandIn.press(window, "View logs");
        // The first text area that is showing is taken as the diagnostics view.
        var text = onEdt(() -> all(window, JTextArea.class, area -> area.isShowing()).getFirst().getText());
        assertTrue(text.contains("===== alderia-community.log (tail) ====="));
        assertTrue(text.contains("===== postgresql-console.log (tail) ====="));
        assertFalse(text.contains("hunter2") || text.contains("YWRtaW46cHc=") || text.contains("secret1"));
        assertTrue(text.contains("password=[REDACTED] with Authorization: [REDACTED]"));
        // The home directory is replaced with %USERPROFILE%, even off Windows.
        assertTrue(text.contains("jdbc:postgresql://127.0.0.1/db?password=[REDACTED]") && text.contains(" in %USERPROFILE%/logs"));

        StandIn.press(window, "Copy diagnostics");
        // The clipboard must hold exactly the text shown in the window.
        assertEquals(text, Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));
        StandIn.press(window, "Open log folder");
        var openable = Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.OPEN);
        // The error label is expected only where the desktop cannot open folders, so the test
        // passes either way.
        assertEquals(!openable, onEdt(() -> hasLabel(window, "Could not open the log folder. Copy the diagnostics instead.")));
        StandIn.press(window, "Close details");
        // Closing details hides every text area and shows the View logs button again.
        assertTrue(onEdt(() -> all(window, JTextArea.class, JTextArea::isShowing).isEmpty()
                && button(window, "View logs").isShowing()));
    }

    @Test
    void aManagedServerDyingStopsEverythingAndRaisesTheWindow() throws Exception {
        window = open();
        // The platform is started through the coordinator and the window is hidden, to check that
        // a failure brings the window back by itself.
        coordinator.start().get(2, TimeUnit.MINUTES);
        onEdt(() -> {
            window.setVisible(false);
            return null;
        });
        var secrets = store.loadSecretConfig().orElseThrow();
        // The backend is told to shut down using the admin credentials, so it exits without the
        // coordinator asking.
        StandIn.http("POST", "http://127.0.0.1:" + config.backendPort() + "/shutdown",
                basic(config.platformAdminUser(), secrets.platformAdminPassword()), null);
        // An unexpected exit must lead to ERROR, not STOPPED.
        awaitStatus(ServerStatus.ERROR);
        StandIn.await("window raised with diagnostics", Duration.ofSeconds(10), () -> {
            try {
                return onEdt(() -> window.isVisible() && hasLabel(window, "A managed server stopped unexpectedly. Check state/logs.")
                        && !all(window, JTextArea.class, JTextArea::isShowing).isEmpty());
            } catch (Exception exception) {
                // onEdt throws checked exceptions, which this condition passes on unchecked.
                throw new IllegalStateException(exception);
            }
        });
        // After the failure, the application and the database must both be down.
        assertEquals(-1, StandIn.status(appUrl(config)));
        assertFalse(portAnswers(config.databasePort()));
    }

    @Test
    void windowStartsInTheCornerAndADragIsSavedAndRestoredOnScreen() throws Exception {
        // With no saved position, the window takes its default corner place.
        Files.deleteIfExists(layout.configDirectory().resolve("control-window.json"));
        window = open();
        // getMaximumWindowBounds leaves out task bars and menu bars, so the corner is that of the
        // usable area.
        var screen = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
        var corner = onEdt(window::getBounds);
        // The window is expected 18 pixels in from the right and bottom edges.
        assertEquals(screen.x + screen.width - 18, corner.x + corner.width);
        assertEquals(screen.y + screen.height - 18, corner.y + corner.height);

        var header = onEdt(() -> button(window, "—").getParent());
        onEdt(() -> {
            // The press is 20 pixels inside the window, so a drag to (120, 140) keeps that grip
            // and puts the top-left at (100, 120).
            drag(header, MouseEvent.MOUSE_PRESSED, corner.x + 20, corner.y + 20);
            drag(header, MouseEvent.MOUSE_DRAGGED, 120, 140);
            drag(header, MouseEvent.MOUSE_RELEASED, 120, 140);
            return null;
        });
        // The position is expected to be saved on release, without waiting for the window to
        // close.
        assertEquals(new ControlWindowPosition(100, 120), store.loadControlWindowPosition().orElseThrow());
        // Reopening the window must restore the saved location.
        closeWindow();
        window = open();
        assertEquals(new Point(100, 120), onEdt(window::getLocation));

        closeWindow();
        // A saved position far off screen must be pulled back when the window opens.
        store.saveControlWindowPosition(new ControlWindowPosition(90_000, -5_000));
        window = open();
        var bounds = onEdt(window::getBounds);
        // The whole window must lie inside the usable screen, not just its corner.
        assertTrue(new Rectangle(screen).contains(bounds), bounds + " on " + screen);
    }

    private StatusWindow open() throws Exception {
        // The window is built and placed on the event thread, and the window is returned to the
        // test thread.
        return onEdt(() -> {
            var statusWindow = new StatusWindow(coordinator, store, layout);
            statusWindow.showInCorner();
            return statusWindow;
        });
    }

    private void awaitStatus(ServerStatus status) throws InterruptedException {
        // Polls the coordinator for up to two minutes, long enough for a full start or stop.
        StandIn.await(status.name(), Duration.ofMinutes(2), () -> coordinator.status() == status);
    }

    /**
     * Returns true when a TCP connection to the local port succeeds; the socket is closed at once.
     */
    private static boolean portAnswers(int port) {
        try (var socket = new java.net.Socket("127.0.0.1", port)) {
            return true;
        } catch (java.io.IOException exception) {
            return false;
        }
    }

    /**
     * Finds the first item whose label matches exactly, and fails the test when none does.
     */
    private static MenuItem item(PopupMenu menu, String label) {
        for (int index = 0; index < menu.getItemCount(); index++) {
            if (label.equals(menu.getItem(index).getLabel())) {
                return menu.getItem(index);
            }
        }
        throw new AssertionError("No tray menu item " + label);
    }

    private static void click(MenuItem item) {
        for (var listener : item.getActionListeners()) {
            // Every listener gets the same ActionEvent with the label as command, on the calling
            // thread, not the event thread.
            listener.actionPerformed(new ActionEvent(item, ActionEvent.ACTION_PERFORMED, item.getLabel()));
        }
    }

    private static void drag(java.awt.Component header, int id, int screenX, int screenY) {
        // The header's screen origin is read again for each event because the header moves with
        // the window during the drag. Screen coordinates are turned into component coordinates by
        // subtracting that origin.
        var origin = header.getLocationOnScreen();
        header.dispatchEvent(new MouseEvent(header, id, System.currentTimeMillis(), 0, screenX - origin.x,
                screenY - origin.y, screenX, screenY, 1, false, MouseEvent.BUTTON1));
    }
}
