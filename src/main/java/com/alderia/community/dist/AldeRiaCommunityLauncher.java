/*
 * Launcher entry point for Windows that turns its arguments into a SHOW, STOP or EXIT command and
 * uses SingleInstanceController to decide whether this process is the primary. A secondary
 * forwards the command to the primary and exits with a status code. A primary given a shutdown
 * command stops detached processes and quits. Otherwise the primary registers a shutdown hook and
 * starts a control server that routes later commands to handleControlCommand. On the Swing thread
 * it then runs the first-run wizard, an optional retained-database check, and finally the status
 * window and server start. The shared AtomicReference stays null until the status window exists.
 */
package com.alderia.community.dist;

import com.alderia.community.dist.config.ConfigStore;
import com.alderia.community.dist.config.DpapiSecretProtector;
import com.alderia.community.dist.runtime.InstallationLayout;
import com.alderia.community.dist.runtime.ServerCoordinator;
import com.alderia.community.dist.runtime.ServerStatus;
import com.alderia.community.dist.runtime.SingleInstanceController;
import com.alderia.community.dist.ui.FirstRunWizard;
import com.alderia.community.dist.ui.ReuseDatabaseDialog;
import com.alderia.community.dist.ui.StatusWindow;

import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

public final class AldeRiaCommunityLauncher {
    private AldeRiaCommunityLauncher() {
    }

    public static void main(String[] args) {
        if (!System.getProperty("os.name", "").toLowerCase().contains("windows")) {
            throw new IllegalStateException("This distribution currently supports Windows only.");
        }
        var layout = InstallationLayout.discover();
        var requestedCommand = commandForSecondaryInvocation(args);
        // Both STOP and EXIT count as a shutdown request; only SHOW leads to the normal UI start.
        var shutdownRequested = !"SHOW".equals(requestedCommand);
        var controller = new SingleInstanceController(layout.stateDirectory());
        // A false result means another instance already owns the state directory, so this process
        // only relays the command.
        if (!controller.isPrimary()) {
            var sent = SingleInstanceController.sendCommand(layout.stateDirectory(), requestedCommand);
            controller.close();
            var completed = !"EXIT".equals(requestedCommand) || SingleInstanceController
                    .waitForPrimaryShutdown(layout.stateDirectory(), Duration.ofSeconds(60));
            // Exit code 2 means the command was not delivered, or an EXIT did not finish within
            // 60 seconds. SHOW and STOP only have to be delivered: the primary answers STOP once
            // the platform has stopped, and keeps running.
            System.exit(sent && completed ? 0 : 2);
            return;
        }

        var store = new ConfigStore(layout.configDirectory(), new DpapiSecretProtector());
        var coordinator = new ServerCoordinator(layout, store);
        // Reached when a shutdown command finds no running primary: detached processes are stopped
        // through the coordinator and no UI is shown. The finally block closes the coordinator and
        // controller even if stopping throws.
        if (shutdownRequested) {
            try {
                coordinator.stopDetachedProcesses();
            } finally {
                coordinator.close();
                controller.close();
            }
            return;
        }
        var statusWindow = new AtomicReference<StatusWindow>();
        // The hook runs on every JVM exit, including the System.exit calls in the wizard, dialog
        // and EXIT paths, so coordinator and controller are closed on each of them.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            coordinator.close();
            controller.close();
        }, "alderia-shutdown"));
        // Started before any UI exists, so a SHOW that arrives while the wizard is open finds a
        // null window and does nothing, while STOP and EXIT still act on the coordinator.
        controller.startControlServer(command -> handleControlCommand(command, coordinator, statusWindow));
        configureLookAndFeel();
        SwingUtilities.invokeLater(() -> {
            if (!store.isConfigured()) {
                var wizard = new FirstRunWizard(coordinator, store.isPortugueseUserInterface());
                // A cancelled wizard (false) ends the process with code 1 before any server is
                // started.
                if (!wizard.showWizard()) {
                    System.exit(1);
                    return;
                }
            }
            validateRetainedDatabaseThenShowControl(layout, coordinator, store, statusWindow);
        });
    }

    /**
     * The marker file's presence means the saved retained-database password must be checked before
     * the control window opens. The check is asynchronous, and its completion is moved back onto
     * the Swing thread. On success the marker is deleted and the window shown. On failure a
     * ReuseDatabaseDialog gets the marker path, and if that dialog is cancelled the process exits
     * with code 1.
     */
    private static void validateRetainedDatabaseThenShowControl(
            InstallationLayout layout,
            ServerCoordinator coordinator,
            ConfigStore store,
            AtomicReference<StatusWindow> statusWindow
    ) {
        if (!Files.isRegularFile(layout.reuseValidationMarker())) {
            showControlWindow(layout, coordinator, store, statusWindow);
            return;
        }
        coordinator.validateSavedRetainedDatabasePassword()
                .whenComplete((ignored, throwable) -> SwingUtilities.invokeLater(() -> {
                    if (throwable == null) {
                        try {
                            Files.deleteIfExists(layout.reuseValidationMarker());
                        } catch (IOException exception) {
                            // This exception is thrown on the Swing thread, so the control window
                            // is not shown when the marker cannot be removed.
                            throw new IllegalStateException("Could not clear database reuse validation marker.", exception);
                        }
                        showControlWindow(layout, coordinator, store, statusWindow);
                        return;
                    }
                    var dialog = new ReuseDatabaseDialog(coordinator, layout.reuseValidationMarker());
                    if (!dialog.showDialog()) {
                        System.exit(1);
                        return;
                    }
                    showControlWindow(layout, coordinator, store, statusWindow);
                }));
    }

    /**
     * The window is published to the shared reference before it is shown so that SHOW commands can
     * raise it. The server is started only when the coordinator does not already report RUNNING.
     */
    private static void showControlWindow(
            InstallationLayout layout,
            ServerCoordinator coordinator,
            ConfigStore store,
            AtomicReference<StatusWindow> statusWindow
    ) {
        var window = new StatusWindow(coordinator, store, layout);
        statusWindow.set(window);
        window.showInCorner();
        if (coordinator.status() != ServerStatus.RUNNING) {
            coordinator.start();
        }
    }

    /**
     * SHOW is queued on the Swing thread and returns at once. STOP blocks the calling thread until
     * the stop finishes or 45 seconds pass. EXIT does the same stop, then exits from a separate
     * thread after 200 ms, so this handler returns before the JVM ends.
     */
    private static void handleControlCommand(
            String command,
            ServerCoordinator coordinator,
            AtomicReference<StatusWindow> statusWindow
    ) {
        switch (command) {
            case "SHOW" -> SwingUtilities.invokeLater(() -> {
                var window = statusWindow.get();
                if (window != null) {
                    window.showInCorner();
                }
            });
            case "STOP" -> waitForStop(coordinator);
            case "EXIT" -> {
                waitForStop(coordinator);
                Thread.ofPlatform().name("alderia-exit").start(() -> {
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException exception) {
                        Thread.currentThread().interrupt();
                    }
                    System.exit(0);
                });
            }
            // Any other text is rejected with an exception thrown back into the control server's
            // callback.
            default -> throw new IllegalArgumentException("Unknown launcher control command: " + command);
        }
    }

    /**
     * A timeout, interruption or failed stop is wrapped in IllegalStateException. For EXIT, that
     * means the exit thread is never started.
     */
    private static void waitForStop(ServerCoordinator coordinator) {
        try {
            coordinator.stop().get(45, TimeUnit.SECONDS);
        } catch (Exception exception) {
            throw new IllegalStateException("AldeRia Community did not stop cleanly.", exception);
        }
    }

    /**
     * Flags match only as exact, case-sensitive array elements in any position. EXIT flags take
     * precedence: {"--stop", "--exit"} gives EXIT, {"--stop"} gives STOP, and no arguments give
     * SHOW.
     */
    private static String commandForSecondaryInvocation(String[] args) {
        if (Arrays.asList(args).contains("--shutdown-for-update")
                || Arrays.asList(args).contains("--shutdown-for-uninstall")
                || Arrays.asList(args).contains("--exit")) {
            return "EXIT";
        }
        if (Arrays.asList(args).contains("--stop")) {
            return "STOP";
        }
        return "SHOW";
    }

    /**
     * Any failure to load the system look and feel is swallowed, leaving Swing's default in place.
     */
    private static void configureLookAndFeel() {
        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (ReflectiveOperationException | UnsupportedLookAndFeelException ignored) {
            // Keep the default look and feel.
        }
    }
}
