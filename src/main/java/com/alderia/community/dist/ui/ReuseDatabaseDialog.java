/*
 * Shows a modal Portuguese-language dialog that asks for the password of a preserved database and
 * has the ServerCoordinator check it asynchronously. While the check runs, the password field and
 * validate button are disabled and a progress message is shown. The result is moved onto the Swing
 * event thread: on success the marker file at validationMarker is deleted, the validated flag is
 * set and the dialog closes, while any failure re-enables the inputs and shows an error.
 * showDialog blocks until the dialog closes and then returns that flag.
 */
package com.alderia.community.dist.ui;

import com.alderia.community.dist.runtime.ServerCoordinator;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

/**
 * Asks for the password of a retained database and checks it before the data is reused.
 */
public final class ReuseDatabaseDialog extends JDialog {

    private final ServerCoordinator serverCoordinator;
    /**
     * Deleted only after a successful password check; if the deletion fails, validation is not
     * reported as successful.
     */
    private final Path validationMarker;
    private final JPasswordField databasePasswordField = new JPasswordField(24);
    /**
     * A single space gives the label a text height at pack() time, so it already occupies its row
     * before any message appears.
     */
    private final JLabel messageLabel = new JLabel(" ");
    private final JButton validateButton = Branding.actionButton(
        "Validar e reutilizar banco", Branding.AZURE, Branding.WHITE
    );
    /**
     * Set only on the event thread after both the check and the marker deletion succeed; stays
     * false on cancel or close.
     */
    private boolean validated;

    public ReuseDatabaseDialog(ServerCoordinator serverCoordinator, Path validationMarker) {
        // A null owner frame makes the dialog ownerless, so it can be shown before any application
        // window exists.
        super((Frame) null, "AldeRia Community — Reutilizar banco", true);
        this.serverCoordinator = serverCoordinator;
        this.validationMarker = validationMarker;
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        setIconImage(Branding.windowIcon());
        buildContent(serverCoordinator, validationMarker);
        pack();
        setMinimumSize(new Dimension(590, getHeight()));
        setLocationRelativeTo(null);
        // Pressing Enter in the password field triggers the validate button.
        getRootPane().setDefaultButton(validateButton);
    }

    public boolean showDialog() {
        // The modal call blocks until dispose() runs from Cancel, the window close, or a
        // successful validation.
        setVisible(true);
        return validated;
    }

    private void buildContent(ServerCoordinator serverCoordinator, Path validationMarker) {
        JPanel sidebar = new JPanel();
        sidebar.setBackground(Branding.NAVY);
        sidebar.setLayout(new BoxLayout(sidebar, BoxLayout.Y_AXIS));
        sidebar.setBorder(Branding.border(24, 18, 18, 18));
        JLabel symbol = new JLabel(Branding.horizontalLogo(36));
        symbol.setAlignmentX(CENTER_ALIGNMENT);
        JLabel step = new JLabel("REUTILIZAR DADOS", JLabel.CENTER);
        step.setOpaque(true);
        step.setForeground(Branding.CYAN);
        step.setBackground(Branding.SURFACE);
        step.setFont(Branding.font(Font.BOLD, 10));
        step.setBorder(Branding.border(9, 8, 9, 8));
        step.setAlignmentX(CENTER_ALIGNMENT);
        sidebar.add(symbol);
        sidebar.add(Box.createVerticalGlue());
        sidebar.add(step);

        JLabel title = new JLabel("Reutilizar o banco existente");
        title.setForeground(Branding.WHITE);
        title.setFont(Branding.font(Font.BOLD, 20));
        JLabel explanation = new JLabel(
            "<html><span style='color:#92A0B8'>Encontramos uma instalação anterior. "
            + "Informe a senha do usuário administrador do banco para reutilizar os dados.</span></html>"
        );
        explanation.setBorder(Branding.border(6, 0, 16, 0));

        JPanel field = new JPanel(new BorderLayout(10, 0));
        field.setOpaque(false);
        JLabel label = new JLabel("Senha do banco");
        label.setForeground(Branding.CLOUD);
        label.setFont(Branding.font(Font.BOLD, 12));
        databasePasswordField.setBackground(Branding.WHITE);
        databasePasswordField.setForeground(Branding.MIDNIGHT);
        databasePasswordField.setFont(Branding.font(Font.PLAIN, 13));
        field.add(label, BorderLayout.WEST);
        field.add(databasePasswordField, BorderLayout.CENTER);

        JButton cancelButton = Branding.actionButton(
            "Cancelar", Branding.NAVY, Branding.CLOUD
        );
        cancelButton.addActionListener(event -> dispose());
        // The coordinator and marker path are captured by the listener, although the constructor
        // also stores them in fields.
        validateButton.addActionListener(event -> validate(serverCoordinator, validationMarker));
        JPanel actions = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        actions.setOpaque(false);
        actions.add(cancelButton);
        actions.add(validateButton);

        messageLabel.setForeground(Branding.ERROR);
        messageLabel.setBorder(Branding.border(10, 0, 8, 0));
        JPanel footer = new JPanel(new BorderLayout());
        footer.setOpaque(false);
        footer.add(messageLabel, BorderLayout.CENTER);
        footer.add(actions, BorderLayout.SOUTH);

        JPanel main = new JPanel(new BorderLayout());
        main.setBackground(Branding.SURFACE);
        main.setBorder(Branding.border(22, 24, 18, 24));
        JPanel header = new JPanel();
        header.setOpaque(false);
        header.setLayout(new BoxLayout(header, BoxLayout.Y_AXIS));
        header.add(title);
        header.add(explanation);
        main.add(header, BorderLayout.NORTH);
        main.add(field, BorderLayout.CENTER);
        main.add(footer, BorderLayout.SOUTH);

        setLayout(new BorderLayout());
        add(sidebar, BorderLayout.WEST);
        add(main, BorderLayout.CENTER);
    }

    private void validate(ServerCoordinator serverCoordinator, Path validationMarker) {
        // An empty password is not rejected here; the empty string goes to the coordinator, which
        // decides the outcome.
        String databasePassword = new String(databasePasswordField.getPassword());
        // Disabling the field and button blocks a second validation from starting while one is
        // pending; Cancel stays enabled.
        databasePasswordField.setEnabled(false);
        validateButton.setEnabled(false);
        messageLabel.setForeground(Branding.CYAN);
        messageLabel.setText("Validando a conexão com o banco preservado...");
        serverCoordinator.validateRetainedDatabasePassword(databasePassword)
            .whenComplete((ignored, exception) -> SwingUtilities.invokeLater(() -> {
                if (exception == null) {
                    try {
                        // deleteIfExists does not fail when the marker is already gone; an I/O
                        // error leaves validated false and keeps the dialog open.
                        Files.deleteIfExists(validationMarker);
                        validated = true;
                        dispose();
                    } catch (IOException ioException) {
                        showError(ioException.getMessage());
                    }
                } else {
                    // Shows the innermost cause, so a wrapping exception around, for example, an
                    // authentication error displays that error's own message.
                    showError(rootMessage(exception));
                }
            }));
    }

    /**
     * Re-enables the inputs so the user can correct the password and try again; the label is
     * always visible, so only its colour and text change.
     */
    private void showError(String message) {
        databasePasswordField.setEnabled(true);
        validateButton.setEnabled(true);
        messageLabel.setForeground(Branding.ERROR);
        messageLabel.setText(message);
    }

    private static void styleButton(JButton button, Color background, Color foreground) {
        button.setBackground(background);
        button.setForeground(foreground);
        button.setFont(Branding.font(Font.BOLD, 12));
        button.setFocusPainted(false);
        button.setBorder(Branding.border(8, 12, 8, 12));
    }

    private static String rootMessage(Throwable throwable) {
        Throwable current = throwable;
        // Follows getCause to the deepest throwable and falls back to its toString() when that
        // throwable has no message.
        while (current.getCause() != null) {
            current = current.getCause();
        }
        return current.getMessage() == null ? current.toString() : current.getMessage();
    }
}
