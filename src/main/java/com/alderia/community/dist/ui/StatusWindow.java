/*
 * Runs a small always-on-top control window and a system tray icon for starting, stopping and
 * opening a local platform driven by ServerCoordinator. The constructor builds the widgets,
 * installs the tray menu, and then registers updateStatus as the coordinator's status listener.
 * Each StatusSnapshot is moved onto the Swing event thread, where it sets the state labels, the
 * activity bar, and the enablement of buttons and tray items. An ERROR snapshot also opens the
 * diagnostics panel. The window position is loaded from ConfigStore on first show, saved after
 * each drag, and clamped to the usable screen area after every resize.
 */
package com.alderia.community.dist.ui;

import com.alderia.community.dist.config.ConfigStore;
import com.alderia.community.dist.config.ControlWindowPosition;
import com.alderia.community.dist.runtime.InstallationLayout;
import com.alderia.community.dist.runtime.ServerCoordinator;
import com.alderia.community.dist.runtime.ServerStatus;
import com.alderia.community.dist.runtime.StatusSnapshot;

import java.awt.AWTException;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Insets;
import java.awt.MenuItem;
import java.awt.Point;
import java.awt.PopupMenu;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.datatransfer.StringSelection;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URI;
import java.nio.file.Files;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * JWindow has no title bar or frame controls, so this class supplies its own header with
 * drag-to-move handling and a minimize button that only hides the window.
 */
public final class StatusWindow extends JWindow {
    private final ServerCoordinator serverCoordinator;
    private final ConfigStore configStore;
    private final InstallationLayout installationLayout;
    private final DiagnosticLogCollector diagnosticLogCollector;
    /**
     * Read once in the constructor, so every later text() call picks the same language; a changed
     * setting only takes effect in a newly built window.
     */
    private final boolean portugueseUserInterface;

    private final JLabel statusLabel = new JLabel("SERVIÇOS PARADOS");
    private final JLabel stateExplanationLabel = new JLabel("Os serviços locais estão desligados.");
    /**
     * A single space rather than an empty string keeps the label's preferred height non-zero, so
     * pack() reserves its row before any detail text arrives.
     */
    private final JLabel detailLabel = new JLabel(" ");
    /**
     * Shown only while the status is STARTING_DATABASE, STARTING_APPLICATION or STOPPING;
     * indeterminate because the coordinator reports no progress fraction.
     */
    private final JProgressBar activityIndicator = new JProgressBar();
    /**
     * Colour arguments are enabled background, enabled foreground, disabled background, disabled
     * foreground; the constructor replaces the initial caption with the language chosen through
     * text().
     */
    private final ControlActionButton openPlatformButton = new ControlActionButton(
            "Abrir plataforma",
            Branding.AZURE,
            Branding.WHITE,
            Branding.NAVY,
            Branding.MUTED);
    private final ControlActionButton runButton = new ControlActionButton(
            "Iniciar AldeRia Community",
            Branding.TEAL,
            Branding.MIDNIGHT,
            Branding.NAVY,
            Branding.MUTED);
    private final ControlActionButton stopButton = new ControlActionButton(
            "Parar AldeRia Community",
            Branding.ERROR,
            Branding.WHITE,
            Branding.NAVY,
            Branding.MUTED);
    private final ControlActionButton configurationButton = new ControlActionButton(
            "Configurar instalação",
            Branding.SURFACE,
            Branding.CLOUD,
            Branding.NAVY,
            Branding.MUTED);
    private final JButton showDiagnosticsButton = Branding.actionButton("Ver logs", Branding.NAVY, Branding.CLOUD);
    private final JTextArea diagnosticsTextArea = new JTextArea();
    private final JPanel diagnosticsPanel = new JPanel(new BorderLayout(0, 10));

    /**
     * Stays null when the system tray is unsupported or adding the icon fails, which is why
     * removeTrayIcon and updateStatus check it first.
     */
    private TrayIcon trayIcon;
    /**
     * Null only when the tray is unsupported; updateStatus null-checks both items before syncing
     * them with the start and stop buttons.
     */
    private MenuItem trayRunItem;
    private MenuItem trayStopItem;
    /**
     * Holds the single open configuration dialog so repeated clicks bring it to the front instead
     * of creating another; reset to null when the dialog closes or fails to open.
     */
    private ConfigurationDialog configurationDialog;
    /**
     * Written on the event thread inside updateStatus; volatile so a read from any other thread
     * sees the latest value.
     */
    private volatile ServerStatus currentStatus = ServerStatus.STOPPED;
    /**
     * False until the first showInCorner or the first finished drag. While false,
     * resizeAndKeepVisible skips clamping, so the pack in the constructor cannot move the window
     * before its saved or corner position is applied.
     */
    private boolean locationInitialized;

    /**
     * Distance from the window's top-left corner to the pointer at mouse press, so dragging keeps
     * the grabbed point under the cursor.
     */
    private int dragOffsetX;
    private int dragOffsetY;

    public StatusWindow(
            ServerCoordinator serverCoordinator,
            ConfigStore configStore,
            InstallationLayout installationLayout) {
        this.serverCoordinator = serverCoordinator;
        this.configStore = configStore;
        this.installationLayout = installationLayout;
        this.diagnosticLogCollector = new DiagnosticLogCollector(installationLayout);
        // Must be set before the setText calls below, because text() reads it.
        this.portugueseUserInterface = configStore.isPortugueseUserInterface();
        openPlatformButton.setText(text("Open platform", "Abrir plataforma"));
        runButton.setText(text("Start platform", "Iniciar plataforma"));
        stopButton.setText(text("Stop platform", "Parar plataforma"));
        configurationButton.setText(text("Configure installation", "Configurar instalação"));
        showDiagnosticsButton.setText(text("View logs", "Ver logs"));
        buildWindow();
        installTrayIcon();
        // Registered last so a snapshot delivered after this point finds the window and tray menu
        // already built.
        serverCoordinator.setStatusListener(this::updateStatus);
    }

    /**
     * Only the first call picks a position: the saved one or the bottom-right corner. Later calls
     * reshow the window wherever it was last left or dragged.
     */
    public void showInCorner() {
        if (!locationInitialized) {
            restoreSavedLocationOrUseCorner();
            locationInitialized = true;
        }
        setVisible(true);
        toFront();
    }

    /**
     * Does nothing when no icon was installed, so it can be called whether or not the tray was
     * available.
     */
    public void removeTrayIcon() {
        if (trayIcon != null && SystemTray.isSupported()) {
            SystemTray.getSystemTray().remove(trayIcon);
        }
    }

    private void buildWindow() {
        // The 1-pixel vertical gap lets the MIDNIGHT shell background show through as a thin
        // divider between the header and the content.
        var shell = new JPanel(new BorderLayout(0, 1));
        shell.setBackground(Branding.MIDNIGHT);
        shell.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(Branding.BORDER),
            Branding.border(1, 1, 1, 1)));

        var header = createHeader();
        var content = createContent();
        shell.add(header, BorderLayout.NORTH);
        shell.add(content, BorderLayout.CENTER);
        setContentPane(shell);
        pack();
        // pack() yields the preferred size, then the width is raised to at least 390 px; for
        // example a preferred width of 320 becomes 390 while the packed height is kept.
        setSize(Math.max(390, getWidth()), getHeight());
        setAlwaysOnTop(true);
        setFocusableWindowState(true);
    }

    /**
     * Builds the navy title strip with the logo, the edition label and a minimize button.
     */
    private JPanel createHeader() {
        var header = new JPanel(new BorderLayout(12, 0));
        header.setBackground(Branding.NAVY);
        header.setBorder(Branding.border(14, 16, 13, 16));
        header.setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));

        var identity = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 0));
        identity.setOpaque(false);
        var logo = new JLabel(Branding.horizontalLogo(32));
        var edition = new JLabel(text("Community Edition", "Edição Community"));
        edition.setForeground(Branding.CLOUD);
        edition.setFont(Branding.font(Font.BOLD, 12f));
        identity.add(logo);
        identity.add(edition);

        var minimizeButton = Branding.actionButton("—", Branding.SURFACE, Branding.CLOUD);
        minimizeButton.setToolTipText(text("Minimize to the notification area", "Minimizar para a área de notificação"));
        minimizeButton.setPreferredSize(new Dimension(30, 30));
        minimizeButton.setMaximumSize(new Dimension(30, 30));
        // Hiding rather than disposing keeps all state, so the tray's Show control item or an icon
        // activation can bring the same window back through showInCorner.
        minimizeButton.addActionListener(event -> setVisible(false));

        header.add(identity, BorderLayout.CENTER);
        header.add(minimizeButton, BorderLayout.EAST);
        // Drag listeners go on the header and on each child shown in it, so pressing on the logo
        // or the edition text also moves the window; the minimize button gets none.
        installDragSupport(header, identity, logo, edition);
        return header;
    }

    /**
     * Stacks everything vertically with BoxLayout. Each child uses LEFT_ALIGNMENT, because
     * BoxLayout lines children up by their alignmentX and mixed values would shift them sideways.
     */
    private JPanel createContent() {
        var content = new JPanel();
        content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));
        content.setBackground(Branding.SURFACE);
        content.setBorder(Branding.border(16, 16, 16, 16));

        var stateCard = new JPanel();
        stateCard.setLayout(new BoxLayout(stateCard, BoxLayout.Y_AXIS));
        stateCard.setBackground(Branding.NAVY);
        stateCard.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(Branding.BORDER),
                Branding.border(11, 12, 11, 12)));
        stateCard.setAlignmentX(Component.LEFT_ALIGNMENT);
        // An unbounded width lets the card fill the column, while the 96 px height cap stops
        // BoxLayout from stretching it vertically when extra space is available.
        stateCard.setMaximumSize(new Dimension(Integer.MAX_VALUE, 96));
        statusLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
        statusLabel.setFont(Branding.font(Font.BOLD, 11f));
        stateExplanationLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
        stateExplanationLabel.setForeground(Branding.CLOUD);
        stateExplanationLabel.setFont(Branding.font(Font.PLAIN, 12f));
        stateCard.add(statusLabel);
        stateCard.add(Box.createVerticalStrut(5));
        stateCard.add(stateExplanationLabel);

        activityIndicator.setIndeterminate(true);
        activityIndicator.setForeground(Branding.CYAN);
        activityIndicator.setBackground(Branding.SURFACE);
        activityIndicator.setBorderPainted(false);
        activityIndicator.setMaximumSize(new Dimension(Integer.MAX_VALUE, 4));
        activityIndicator.setVisible(false);
        stateCard.add(Box.createVerticalStrut(8));
        stateCard.add(activityIndicator);

        detailLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
        detailLabel.setForeground(Branding.MUTED);
        detailLabel.setFont(Branding.font(Font.PLAIN, 11f));
        detailLabel.setBorder(Branding.border(10, 1, 6, 1));

        // The URL is fetched from the coordinator at click time, so a changed configuration is
        // picked up without rebuilding the window.
        openPlatformButton.addActionListener(event -> openUrl(serverCoordinator.publicUrl()));
        runButton.addActionListener(event -> serverCoordinator.start());
        stopButton.addActionListener(event -> serverCoordinator.stop());
        configurationButton.addActionListener(event -> showConfiguration());
        // Passes whatever the detail label shows as the failure message: the shortened error after
        // an ERROR snapshot, otherwise the generic start/stop hint.
        showDiagnosticsButton.addActionListener(event -> showDiagnostics(detailLabel.getText()));

        var actionsLabel = new JLabel(text("PLATFORM CONTROL", "CONTROLE DA PLATAFORMA"));
        actionsLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
        actionsLabel.setForeground(Branding.MUTED);
        actionsLabel.setFont(Branding.font(Font.BOLD, 10f));
        actionsLabel.setBorder(Branding.border(5, 1, 6, 1));

        content.add(stateCard);
        content.add(detailLabel);
        content.add(openPlatformButton);
        content.add(Box.createVerticalStrut(12));
        content.add(actionsLabel);
        content.add(runButton);
        content.add(Box.createVerticalStrut(7));
        content.add(stopButton);
        content.add(Box.createVerticalStrut(12));
        content.add(configurationButton);
        content.add(Box.createVerticalStrut(7));
        configureDiagnosticsPanel();
        showDiagnosticsButton.setAlignmentX(Component.LEFT_ALIGNMENT);
        showDiagnosticsButton.setMaximumSize(new Dimension(Integer.MAX_VALUE, 36));
        content.add(showDiagnosticsButton);
        content.add(Box.createVerticalStrut(9));
        // The panel starts hidden; BoxLayout ignores invisible children, so pack() leaves out its
        // large preferred size until showDiagnostics reveals it.
        content.add(diagnosticsPanel);
        return content;
    }

    /**
     * Sets up the hidden log viewer: a read-only monospaced text area in a scroll pane, with
     * buttons to open the log folder, copy the text and close the panel.
     */
    private void configureDiagnosticsPanel() {
        diagnosticsPanel.setBackground(Branding.NAVY);
        diagnosticsPanel.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(Branding.BORDER),
                Branding.border(10, 10, 10, 10)));
        diagnosticsPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        diagnosticsPanel.setVisible(false);

        diagnosticsTextArea.setEditable(false);
        // Wrapping is off so long log lines keep their layout and scroll horizontally.
        diagnosticsTextArea.setLineWrap(false);
        diagnosticsTextArea.setBackground(Branding.MIDNIGHT);
        diagnosticsTextArea.setForeground(Branding.CLOUD);
        diagnosticsTextArea.setCaretColor(Branding.CYAN);
        diagnosticsTextArea.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 11));
        diagnosticsTextArea.setBorder(Branding.border(8, 8, 8, 8));

        var scrollPane = new JScrollPane(diagnosticsTextArea);
        // This preferred size widens the window well past its 390 px floor whenever the panel is
        // visible, and resizeAndKeepVisible then pulls it back onto the screen.
        scrollPane.setPreferredSize(new Dimension(690, 270));
        scrollPane.setBorder(BorderFactory.createLineBorder(Branding.BORDER));

        var actions = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        actions.setOpaque(false);
        var openFolderButton = Branding.actionButton(
                text("Open log folder", "Abrir pasta de logs"), Branding.SURFACE, Branding.CLOUD);
        var copyButton = Branding.actionButton(
                text("Copy diagnostics", "Copiar diagnóstico"), Branding.AZURE, Branding.WHITE);
        var closeButton = Branding.actionButton(
                text("Close details", "Fechar detalhes"), Branding.SURFACE, Branding.CLOUD);
        openFolderButton.addActionListener(event -> openLogDirectory());
        copyButton.addActionListener(event -> copyDiagnostics(copyButton));
        closeButton.addActionListener(event -> hideDiagnostics());
        actions.add(openFolderButton);
        actions.add(copyButton);
        actions.add(closeButton);

        diagnosticsPanel.add(scrollPane, BorderLayout.CENTER);
        diagnosticsPanel.add(actions, BorderLayout.SOUTH);
    }

    /**
     * Fills the viewer from the collector, then swaps the show-logs button for the panel so only
     * one of them is visible at a time; hideDiagnostics reverses the swap. Both end with a resize,
     * because the window's packed size changes.
     */
    private void showDiagnostics(String failureMessage) {
        diagnosticsTextArea.setText(diagnosticLogCollector.collect(failureMessage));
        // Moves the caret to the start so the scroll pane shows the top of the collected text
        // rather than following the caret to the end.
        diagnosticsTextArea.setCaretPosition(0);
        diagnosticsPanel.setVisible(true);
        showDiagnosticsButton.setVisible(false);
        resizeAndKeepVisible();
    }

    private void hideDiagnostics() {
        diagnosticsPanel.setVisible(false);
        showDiagnosticsButton.setVisible(true);
        resizeAndKeepVisible();
    }

    /**
     * Copies the full viewer text, not only the visible part, and shows "Copied" for 1.6 seconds.
     * The one-shot Swing Timer fires on the event thread, where it is allowed to reset the button
     * caption.
     */
    private void copyDiagnostics(JButton copyButton) {
        try {
            Toolkit.getDefaultToolkit().getSystemClipboard()
                    .setContents(new StringSelection(diagnosticsTextArea.getText()), null);
            copyButton.setText(text("Copied", "Copiado"));
            var restoreLabelTimer = new Timer(1_600, event ->
                    copyButton.setText(text("Copy diagnostics", "Copiar diagnóstico")));
            restoreLabelTimer.setRepeats(false);
            restoreLabelTimer.start();
        } catch (IllegalStateException exception) {
            detailLabel.setText(text(
                    "The clipboard is busy. Try copying again.",
                    "A área de transferência está ocupada. Tente copiar novamente."));
        }
    }

    /**
     * The directory is created first so the folder opens even before any log has been written;
     * createDirectories does nothing when it already exists.
     */
    private void openLogDirectory() {
        try {
            Files.createDirectories(installationLayout.logDirectory());
            Desktop.getDesktop().open(installationLayout.logDirectory().toFile());
        } catch (Exception exception) {
            detailLabel.setText(text(
                    "Could not open the log folder. Copy the diagnostics instead.",
                    "Não foi possível abrir a pasta de logs. Copie o diagnóstico."));
        }
    }

    /**
     * Reuses the existing dialog while it is still displayable; after a dispose isDisplayable is
     * false, and the windowClosed listener has already cleared the field.
     */
    private void showConfiguration() {
        try {
            if (configurationDialog != null && configurationDialog.isDisplayable()) {
                configurationDialog.setVisible(true);
                configurationDialog.toFront();
                configurationDialog.requestFocus();
                return;
            }
            configurationDialog = new ConfigurationDialog(configStore, serverCoordinator);
            configurationDialog.addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosed(WindowEvent event) {
                    configurationDialog = null;
                }
            });
            configurationDialog.setVisible(true);
            configurationDialog.toFront();
            configurationDialog.requestFocus();
        } catch (RuntimeException exception) {
            configurationDialog = null;
            showConfigurationFailure(exception);
        }
    }

    /**
     * Overwrites the state card with a configuration error; the next status snapshot replaces
     * these texts again through updateStatePresentation.
     */
    private void showConfigurationFailure(RuntimeException exception) {
        statusLabel.setText(text("CONFIGURATION UNAVAILABLE", "CONFIGURAÇÃO INDISPONÍVEL"));
        statusLabel.setForeground(Branding.ERROR);
        stateExplanationLabel.setText(text(
                "The local configuration could not be opened.",
                "Não foi possível abrir a configuração local."));
        detailLabel.setText(text(
                "Use the tray icon to reopen the control if needed.",
                "Use o ícone da área de notificação para reabrir o controle, se necessário."));
        detailLabel.setVisible(true);
        activityIndicator.setVisible(false);
        revalidate();
        repaint();
    }

    /**
     * Returns early when the platform has no system tray, leaving the tray fields null; the window
     * then has to be reached through its own controls.
     */
    private void installTrayIcon() {
        if (!SystemTray.isSupported()) {
            return;
        }
        var menu = new PopupMenu();
        var showItem = new MenuItem(text("Show control", "Mostrar controle"));
        showItem.addActionListener(event -> SwingUtilities.invokeLater(this::showInCorner));
        trayRunItem = new MenuItem(text(
                "Start AldeRia Community Edition",
                "Iniciar AldeRia Community Edition"));
        trayRunItem.addActionListener(event -> serverCoordinator.start());
        trayStopItem = new MenuItem(text(
                "Stop AldeRia Community Edition",
                "Parar AldeRia Community Edition"));
        trayStopItem.addActionListener(event -> serverCoordinator.stop());
        var exitItem = new MenuItem(text("Exit", "Sair"));
        // Exit waits for the stop future to complete, normally or exceptionally, before the JVM
        // ends. The exit runs off the lifecycle thread, which the shutdown hook's own stop needs.
        exitItem.addActionListener(event -> serverCoordinator.stop().whenCompleteAsync((ignored, exception) -> System.exit(0)));
        menu.add(showItem);
        menu.add(trayRunItem);
        menu.add(trayStopItem);
        menu.addSeparator();
        menu.add(exitItem);

        // The image is rendered at the size the tray reports, and auto-size is off so the tray
        // shows it exactly as rendered.
        Image trayImage = Branding.trayIcon(SystemTray.getSystemTray().getTrayIconSize());
        trayIcon = new TrayIcon(trayImage, "AldeRia Community Edition", menu);
        trayIcon.setImageAutoSize(false);
        // Activating the icon itself (for example a double-click, depending on the platform)
        // reopens the control window, like the Show control item.
        trayIcon.addActionListener(event -> SwingUtilities.invokeLater(this::showInCorner));
        try {
            SystemTray.getSystemTray().add(trayIcon);
        } catch (AWTException exception) {
            // Clearing the field makes removeTrayIcon and the tooltip update in updateStatus skip
            // an icon that was never added.
            trayIcon = null;
        }
    }

    /**
     * The coordinator may call this from any thread, so every widget change is queued onto the
     * event thread. Enablement rules: Open only when RUNNING; start and stop follow canStart and
     * canStop in both window and tray; Configure is disabled during the starting and stopping
     * states.
     */
    private void updateStatus(StatusSnapshot snapshot) {
        SwingUtilities.invokeLater(() -> {
            var status = snapshot.status();
            currentStatus = status;
            updateStatePresentation(status, snapshot.message());
            activityIndicator.setVisible(
                    status == ServerStatus.STARTING_DATABASE
                            || status == ServerStatus.STARTING_APPLICATION
                            || status == ServerStatus.STOPPING);
            boolean applicationAvailable = status == ServerStatus.RUNNING;
            openPlatformButton.setEnabled(applicationAvailable);
            runButton.setEnabled(status.canStart());
            stopButton.setEnabled(status.canStop());
            if (trayRunItem != null) {
                trayRunItem.setEnabled(status.canStart());
            }
            if (trayStopItem != null) {
                trayStopItem.setEnabled(status.canStop());
            }
            configurationButton.setEnabled(status == ServerStatus.RUNNING
                    || status == ServerStatus.STOPPED
                    || status == ServerStatus.ERROR);
            if (trayIcon != null) {
                trayIcon.setToolTip("AldeRia Community Edition");
            }
            // An ERROR snapshot opens diagnostics with the full, unshortened message and brings
            // the window forward even if it was hidden to the tray. showDiagnostics already
            // resizes, so only the other branch calls resizeAndKeepVisible.
            if (status == ServerStatus.ERROR) {
                showDiagnostics(snapshot.message());
                setVisible(true);
                toFront();
            } else {
                resizeAndKeepVisible();
            }
        });
    }

    /**
     * Re-packs after panels or labels change visibility, keeps the 390 px width floor, and clamps
     * only once a position has been established.
     */
    private void resizeAndKeepVisible() {
        pack();
        setSize(Math.max(390, getWidth()), getHeight());
        if (locationInitialized) {
            keepCurrentLocationVisible();
        }
    }

    /**
     * The detail line is hidden while RUNNING. On ERROR it shows the coordinator message cut to 64
     * characters; every other state shows a fixed hint about what start and stop control.
     */
    private void updateStatePresentation(ServerStatus status, String detail) {
        statusLabel.setText(statusSummary(status));
        statusLabel.setForeground(statusColor(status));
        stateExplanationLabel.setText(statusExplanation(status));

        boolean needsDetail = status != ServerStatus.RUNNING;
        detailLabel.setVisible(needsDetail);
        detailLabel.setText(status == ServerStatus.ERROR
                ? ellipsize(detail, 64)
                : text(
                        "Start and stop control the local database and application.",
                        "Iniciar e parar controla banco e aplicação local."));
    }

    /**
     * One adapter is shared by all the given components. Example: window at (100,200), press at
     * screen (130,215) gives the offset (30,15); dragging the pointer to (400,500) moves the
     * window to (370,485). Release saves the final position.
     */
    private void installDragSupport(Component... components) {
        MouseAdapter dragAdapter = new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent event) {
                dragOffsetX = event.getXOnScreen() - getX();
                dragOffsetY = event.getYOnScreen() - getY();
            }

            @Override
            public void mouseDragged(MouseEvent event) {
                setLocation(event.getXOnScreen() - dragOffsetX, event.getYOnScreen() - dragOffsetY);
            }

            @Override
            public void mouseReleased(MouseEvent event) {
                try {
                    configStore.saveControlWindowPosition(
                            new ControlWindowPosition(getX(), getY()));
                    // Marking the location as set means later resizes clamp this dragged position,
                    // and showInCorner no longer repositions the window.
                    locationInitialized = true;
                } catch (RuntimeException exception) {
                    // Saving the position is best-effort; the window stays where it was dragged.
                }
            }
        };
        for (Component component : components) {
            component.addMouseListener(dragAdapter);
            component.addMouseMotionListener(dragAdapter);
        }
    }

    /**
     * A saved position may lie on a screen that is no longer attached, so it is always clamped
     * afterwards. The corner fallback relies on the window size already set by pack().
     */
    private void restoreSavedLocationOrUseCorner() {
        configStore.loadControlWindowPosition()
                .ifPresentOrElse(
                        position -> setLocation(position.x(), position.y()),
                        this::positionAtBottomRight);
        keepCurrentLocationVisible();
    }

    /**
     * Clamps the window into the usable area, that is the screen bounds minus insets such as a
     * taskbar, of the screen holding the window's centre. Math.max(minimum, maximum) pins a window
     * larger than that area to the top-left. Example: width 1920, no insets, window width 390
     * gives maximumX 1530; x=1800 becomes 1530 and x=-50 becomes 0.
     */
    private void keepCurrentLocationVisible() {
        GraphicsConfiguration configuration = graphicsConfigurationForCurrentLocation();
        Rectangle bounds = configuration.getBounds();
        Insets insets = Toolkit.getDefaultToolkit().getScreenInsets(configuration);
        int minimumX = bounds.x + insets.left;
        int minimumY = bounds.y + insets.top;
        int maximumX = bounds.x + bounds.width - insets.right - getWidth();
        int maximumY = bounds.y + bounds.height - insets.bottom - getHeight();
        int x = Math.max(minimumX, Math.min(getX(), Math.max(minimumX, maximumX)));
        int y = Math.max(minimumY, Math.min(getY(), Math.max(minimumY, maximumY)));
        setLocation(x, y);
    }

    /**
     * Uses the window's centre, with Math.max(1, …) keeping the point inside even at zero size. It
     * falls back to the default screen when the centre lies outside every screen.
     */
    private GraphicsConfiguration graphicsConfigurationForCurrentLocation() {
        var point = new Point(getX() + Math.max(1, getWidth() / 2),
                getY() + Math.max(1, getHeight() / 2));
        for (GraphicsDevice device : GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices()) {
            Rectangle bounds = device.getDefaultConfiguration().getBounds();
            if (bounds.contains(point)) {
                return device.getDefaultConfiguration();
            }
        }
        return GraphicsEnvironment.getLocalGraphicsEnvironment()
                .getDefaultScreenDevice()
                .getDefaultConfiguration();
    }

    /**
     * Places the window 18 px in from the usable bottom-right corner of the default screen.
     * Example: a 1920x1080 screen with a 40 px bottom inset and a 390x420 window gives (1512,
     * 602).
     */
    private void positionAtBottomRight() {
        GraphicsConfiguration configuration = GraphicsEnvironment.getLocalGraphicsEnvironment()
                .getDefaultScreenDevice()
                .getDefaultConfiguration();
        Rectangle screenBounds = configuration.getBounds();
        Insets screenInsets = Toolkit.getDefaultToolkit().getScreenInsets(configuration);
        setLocation(
                screenBounds.x + screenBounds.width - screenInsets.right - getWidth() - 18,
                screenBounds.y + screenBounds.height - screenInsets.bottom - getHeight() - 18);
    }

    /**
     * Switch expressions over the enum have no default, so adding a ServerStatus constant fails
     * compilation here until every status method handles it.
     */
    private String statusSummary(ServerStatus status) {
        return switch (status) {
            case RUNNING -> text("ALDERIA IS RUNNING", "ALDERIA ESTÁ EM EXECUÇÃO");
            case STARTING_DATABASE, STARTING_APPLICATION ->
                    text("STARTING ALDERIA", "INICIANDO ALDERIA");
            case STOPPING -> text("STOPPING ALDERIA", "ENCERRANDO ALDERIA");
            case ERROR -> text("ALDERIA COULDN'T START", "NÃO FOI POSSÍVEL INICIAR O ALDERIA");
            case STOPPED -> text("ALDERIA IS STOPPED", "ALDERIA ESTÁ PARADO");
        };
    }

    private String statusExplanation(ServerStatus status) {
        return switch (status) {
            case RUNNING -> text("Ready to open.", "Pronto para abrir.");
            case STARTING_DATABASE -> text("Starting the local database.", "Iniciando o banco de dados local.");
            case STARTING_APPLICATION -> text(
                    "Waiting for the application to finish starting.",
                    "Aguardando a aplicação terminar de iniciar.");
            case STOPPING -> text(
                    "Stopping the application and local database.",
                    "Encerrando a aplicação e o banco de dados local.");
            case ERROR -> text(
                    "Review the details below and try again.",
                    "Revise os detalhes abaixo e tente novamente.");
            case STOPPED -> text("Start when you are ready.", "Inicie quando estiver pronto.");
        };
    }

    private static Color statusColor(ServerStatus status) {
        return switch (status) {
            case RUNNING -> Branding.SUCCESS;
            case STARTING_DATABASE, STARTING_APPLICATION, STOPPING -> Branding.WARNING;
            case ERROR -> Branding.ERROR;
            case STOPPED -> Branding.MUTED;
        };
    }

    /**
     * The single choice point between the two languages; it relies on portugueseUserInterface
     * being set before the first call.
     */
    private String text(String english, String portuguese) {
        return portugueseUserInterface ? portuguese : english;
    }

    /**
     * Paints its own rounded face with the colours given at construction. The look-and-feel fill,
     * border and focus ring are off, and no pressed or hover state is drawn.
     */
    private static final class ControlActionButton extends JButton {
        private final Color enabledBackground;
        private final Color enabledForeground;
        private final Color disabledBackground;
        private final Color disabledForeground;

        private ControlActionButton(
                String text,
                Color enabledBackground,
                Color enabledForeground,
                Color disabledBackground,
                Color disabledForeground) {
            super(text);
            this.enabledBackground = enabledBackground;
            this.enabledForeground = enabledForeground;
            this.disabledBackground = disabledBackground;
            this.disabledForeground = disabledForeground;
            setAlignmentX(Component.LEFT_ALIGNMENT);
            setMaximumSize(new Dimension(Integer.MAX_VALUE, 43));
            // A preferred width of 1 stops long captions from widening the window; the unbounded
            // maximum width lets BoxLayout stretch the button across the column.
            setPreferredSize(new Dimension(1, 43));
            setContentAreaFilled(false);
            setBorderPainted(false);
            setFocusPainted(false);
            setOpaque(false);
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            setFont(Branding.font(Font.BOLD, 13f));
        }

        /**
         * Works on a copy of the Graphics so the antialiasing hint, colour and font changes do not
         * leak to other painting; the copy is disposed in finally.
         */
        @Override
        protected void paintComponent(Graphics graphics) {
            var graphics2d = (Graphics2D) graphics.create();
            try {
                graphics2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                boolean enabled = isEnabled();
                graphics2d.setColor(enabled ? enabledBackground : disabledBackground);
                // Width and height minus one keep the right and bottom edges of the outline inside
                // the component bounds.
                graphics2d.fillRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 8, 8);
                graphics2d.setColor(enabled ? enabledBackground.darker() : Branding.BORDER);
                graphics2d.drawRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 8, 8);
                graphics2d.setColor(enabled ? enabledForeground : disabledForeground);
                graphics2d.setFont(getFont());
                FontMetrics metrics = graphics2d.getFontMetrics();
                // The caption is centred horizontally, but never starts left of 0 when it is wider
                // than the button.
                int textX = Math.max(0, (getWidth() - metrics.stringWidth(getText())) / 2);
                // Vertical centring of the text box converted to a baseline: height 43, font
                // height 17 and ascent 13 give (43-17)/2+13 = 26.
                int textY = (getHeight() - metrics.getHeight()) / 2 + metrics.getAscent();
                graphics2d.drawString(getText(), textX, textY);
            } finally {
                graphics2d.dispose();
            }
        }
    }

    /**
     * Without Desktop support it returns silently. The catch covers both a malformed URL, for
     * which URI.create throws IllegalArgumentException, and a failed browser launch.
     */
    private static void openUrl(String url) {
        if (!Desktop.isDesktopSupported()) {
            return;
        }
        try {
            Desktop.getDesktop().browse(URI.create(url));
        } catch (Exception exception) {
            JOptionPane.showMessageDialog(null,
                    "Não foi possível abrir a plataforma: " + exception.getMessage(),
                    "AldeRia Community",
                    JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * A null or blank value becomes a fixed pointer to the logs. Otherwise the value is cut to
     * maximumLength-1 characters plus one ellipsis character, so a 100-character message with
     * limit 64 becomes exactly 64 characters.
     */
    private static String ellipsize(String value, int maximumLength) {
        if (value == null || value.isBlank()) {
            return "Consulte state/logs para mais detalhes.";
        }
        if (value.length() <= maximumLength) {
            return value;
        }
        return value.substring(0, maximumLength - 1) + "…";
    }
}
