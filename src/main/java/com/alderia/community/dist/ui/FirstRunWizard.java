/*
 * Shows a modal first-run setup form that collects database and administrator settings, validates
 * them, and starts a new installation through the ServerCoordinator. Because the dialog's
 * constructor needs its owner before any instance field exists, a hidden JFrame is built first,
 * and showWizard shows that frame beneath the dialog and disposes it when the dialog closes.
 * Clicking configure builds DistributionConfig and SecretConfig from the inputs plus fixed values,
 * disables the inputs, and waits for the asynchronous initialization. Its completion is moved onto
 * the Swing event thread, where success sets the configured flag and closes the dialog and failure
 * re-enables the form with the deepest cause's message.
 */
package com.alderia.community.dist.ui;

import com.alderia.community.dist.config.DistributionConfig;
import com.alderia.community.dist.config.SecretConfig;
import com.alderia.community.dist.runtime.ServerCoordinator;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.security.SecureRandom;
import java.util.Base64;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

public final class FirstRunWizard extends JDialog {

    private final boolean portugueseUserInterface;
    private final JFrame ownerFrame;
    /**
     * Fields start prefilled; the port text "8095" is only turned into a number by
     * applicationPort() when configure runs.
     */
    private final JTextField databaseNameField = new JTextField("alderia", 24);
    private final JTextField databaseUserField = new JTextField("alderia", 24);
    private final JPasswordField databasePasswordField = new JPasswordField(24);
    private final JTextField administratorUserField = new JTextField("admin", 24);
    private final JTextField applicationPortField = new JTextField("8095", 24);
    private final JPasswordField administratorPasswordField = new JPasswordField(24);
    private final JButton configureButton;
    private final JLabel messageLabel = new JLabel();
    /**
     * Written only in the completion callback on the event thread, and read by showWizard after
     * the modal setVisible call returns.
     */
    private boolean configured;

    public FirstRunWizard(ServerCoordinator serverCoordinator, boolean portugueseUserInterface) {
        // Both the owner frame and the title come from static helpers, because instance fields
        // such as portugueseUserInterface are not yet assigned while super() runs.
        super(
            createOwnerFrame(portugueseUserInterface),
            text(portugueseUserInterface, "AldeRia Community setup", "Configuração AldeRia Community"),
            true
        );
        this.portugueseUserInterface = portugueseUserInterface;
        // The cast holds because the owner given to super() is the JFrame built by
        // createOwnerFrame.
        this.ownerFrame = (JFrame) getOwner();
        this.configureButton = Branding.actionButton(
            text("Configure and start", "Configurar e iniciar"), Branding.TEAL, Branding.MIDNIGHT
        );
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        // The database user is fixed. configure() passes the literal "alderia" and never reads
        // this field, so the field only displays the value.
        databaseUserField.setEditable(false);
        setIconImage(Branding.windowIcon());
        buildContent(serverCoordinator);
        pack();
        // Width is at least 520 pixels; the height stays whatever pack() computed.
        setMinimumSize(new Dimension(520, getHeight()));
        setLocationRelativeTo(null);
    }

    public boolean showWizard() {
        // The owner frame takes the dialog's packed size and centred position, so it sits directly
        // behind the dialog.
        ownerFrame.setSize(getSize());
        ownerFrame.setLocation(getLocation());
        ownerFrame.setVisible(true);
        try {
            // A modal dialog blocks here until dispose() is called by Cancel, the window close, or
            // the success callback, so configured holds the final outcome.
            setVisible(true);
            return configured;
        } finally {
            // The owner frame closes itself on nothing, so it is disposed here even if showing the
            // dialog throws.
            ownerFrame.dispose();
        }
    }

    private void buildContent(ServerCoordinator serverCoordinator) {
        JPanel fields = new JPanel(new GridBagLayout());
        fields.setOpaque(false);
        // One constraints object is shared by every addSection and addField call; each helper sets
        // gridx, gridy, weightx and gridwidth itself before adding.
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.insets = new Insets(5, 8, 5, 8);
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.weightx = 1;

        // Rows 0 to 7 are used: three section headings, each followed by its fields.
        int row = 0;
        addSection(fields, constraints, row++, text("LOCAL DATABASE", "BANCO LOCAL"));
        addField(fields, constraints, row++, text("Database name", "Nome do banco"), databaseNameField);
        addField(fields, constraints, row++, text("Database administrator user", "Usuário administrador do banco"), databaseUserField);
        addField(fields, constraints, row++, text("Database password", "Senha do banco"), databasePasswordField);
        addSection(fields, constraints, row++, text("PLATFORM ACCESS", "ACESSO À PLATAFORMA"));
        addField(fields, constraints, row++, text("ADMIN user", "Usuário ADMIN"), administratorUserField);
        addField(fields, constraints, row++, text("ADMIN password", "Senha ADMIN"), administratorPasswordField);
        addSection(fields, constraints, row++, text("LOCAL ADDRESS", "ENDEREÇO LOCAL"));
        // The last row does not increment row because nothing is placed after it.
        addField(fields, constraints, row, text("Application port", "Porta da plataforma"), applicationPortField);

        JLabel title = new JLabel(text("Prepare AldeRia Community", "Preparar AldeRia Community"));
        title.setForeground(Branding.WHITE);
        title.setFont(Branding.font(Font.BOLD, 21));
        messageLabel.setForeground(Branding.ERROR);
        messageLabel.setBorder(Branding.border(8, 0, 4, 0));
        // Hidden until configure has a message to show, so the footer takes no space at first.
        messageLabel.setVisible(false);

        JButton cancelButton = Branding.actionButton(
            text("Cancel", "Cancelar"), Branding.NAVY, Branding.CLOUD
        );
        cancelButton.addActionListener(event -> dispose());
        // The coordinator is captured by the listener here rather than stored in a field.
        configureButton.addActionListener(event -> configure(serverCoordinator));
        JPanel actions = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        actions.setOpaque(false);
        actions.add(cancelButton);
        actions.add(configureButton);

        JPanel sidebar = createSidebar();
        JPanel header = new JPanel();
        header.setOpaque(false);
        header.setLayout(new BoxLayout(header, BoxLayout.Y_AXIS));
        header.add(title);

        JPanel content = new JPanel(new BorderLayout());
        content.setBackground(Branding.SURFACE);
        content.setBorder(Branding.border(22, 24, 18, 24));
        content.add(header, BorderLayout.NORTH);
        content.add(fields, BorderLayout.CENTER);
        JPanel footer = new JPanel(new BorderLayout());
        footer.setOpaque(false);
        footer.add(messageLabel, BorderLayout.CENTER);
        footer.add(actions, BorderLayout.SOUTH);
        content.add(footer, BorderLayout.SOUTH);

        setLayout(new BorderLayout());
        add(sidebar, BorderLayout.WEST);
        add(content, BorderLayout.CENTER);
    }

    /**
     * Every check runs before the inputs are disabled, so a validation failure leaves the form
     * editable and only shows the message.
     */
    private void configure(ServerCoordinator serverCoordinator) {
        try {
            String databasePassword = password(databasePasswordField);
            String administratorPassword = password(administratorPasswordField);
            validatePassword(databasePassword, text("The database password", "A senha do banco"));
            validatePassword(administratorPassword, text("The ADMIN password", "A senha ADMIN"));
            // Database user "alderia" and ports 3307 and 8081 are fixed here; only the database
            // name, application port and ADMIN user come from the form, trimmed of surrounding
            // spaces.
            DistributionConfig config = new DistributionConfig(
                databaseNameField.getText().trim(),
                "alderia",
                3307,
                8081,
                applicationPort(),
                administratorUserField.getText().trim()
            ).validated();
            // A new internal root password is generated on each attempt, so a retry after a
            // failure sends a different one.
            SecretConfig secrets = new SecretConfig(
                generateInternalRootPassword(), databasePassword, administratorPassword
            ).validated();
            // Cancel is not part of setInputsEnabled, so it stays usable while initialization
            // runs.
            setInputsEnabled(false);
            messageLabel.setForeground(Branding.CYAN);
            messageLabel.setText(text(
                "Initializing the database and platform. This may take a few minutes...",
                "Inicializando banco e plataforma. Isso pode levar alguns minutos..."
            ));
            messageLabel.setVisible(true);
            // whenComplete may run on a background thread, so the result is handed to invokeLater
            // before any Swing component or the configured flag is touched.
            serverCoordinator.initializeNewInstallation(config, secrets)
                .whenComplete((ignored, exception) -> SwingUtilities.invokeLater(() -> {
                    // Setting configured before dispose() matters, since dispose() lets showWizard
                    // return and read the flag.
                    if (exception == null) {
                        configured = true;
                        dispose();
                    } else {
                        setInputsEnabled(true);
                        messageLabel.setForeground(new Color(180, 30, 30));
                        // For example, a wrapper exception around a connection failure shows only
                        // the connection failure's own message.
                        messageLabel.setText(rootMessage(exception));
                        messageLabel.setVisible(true);
                    }
                }));
        } catch (RuntimeException exception) {
            // Catches the IllegalArgumentException thrown by validatePassword and applicationPort,
            // and whatever the validated() calls throw, before any asynchronous work starts.
            messageLabel.setText(exception.getMessage());
            messageLabel.setVisible(true);
        }
    }

    /**
     * databaseUserField is left out because it is never editable and its text is not read.
     */
    private void setInputsEnabled(boolean enabled) {
        databaseNameField.setEnabled(enabled);
        databasePasswordField.setEnabled(enabled);
        administratorUserField.setEnabled(enabled);
        applicationPortField.setEnabled(enabled);
        administratorPasswordField.setEnabled(enabled);
        configureButton.setEnabled(enabled);
    }

    /**
     * Only parsing happens here: an empty or non-numeric entry such as "80a" makes parseInt fail,
     * and the failure is rethrown with the localized text so configure's catch can display it.
     */
    private int applicationPort() {
        try {
            return Integer.parseInt(applicationPortField.getText().trim());
        } catch (NumberFormatException exception) {
            throw new IllegalArgumentException(text(
                "Application port must be a number between 1024 and 65535.",
                "A porta da plataforma deve ser um número entre 1024 e 65535."
            ), exception);
        }
    }

    private static void addField(
        JPanel panel,
        GridBagConstraints constraints,
        int row,
        String label,
        JComponent component
    ) {
        // weightx 0 keeps the label column at its preferred width while the input column in gridx
        // 1 takes the extra space.
        constraints.gridx = 0;
        constraints.gridy = row;
        constraints.weightx = 0;
        JLabel fieldLabel = new JLabel(label);
        fieldLabel.setForeground(Branding.CLOUD);
        fieldLabel.setFont(Branding.font(Font.PLAIN, 12));
        panel.add(fieldLabel, constraints);
        constraints.gridx = 1;
        constraints.weightx = 1;
        component.setFont(Branding.font(Font.PLAIN, 12));
        component.setForeground(Branding.MIDNIGHT);
        component.setBackground(Branding.WHITE);
        panel.add(component, constraints);
    }

    /**
     * An empty field yields an empty string, which validatePassword then rejects.
     */
    private static String password(JPasswordField field) {
        return new String(field.getPassword());
    }

    private void validatePassword(String value, String fieldName) {
        // A 9-character password throws and a 10-character one passes; the message is the field
        // name followed by the suffix, e.g. "The ADMIN password must contain at least 10
        // characters."
        if (value.length() < 10) {
            throw new IllegalArgumentException(fieldName + text(
                " must contain at least 10 characters.",
                " deve ter ao menos 10 caracteres."
            ));
        }
    }

    private static JFrame createOwnerFrame(boolean portugueseUserInterface) {
        JFrame frame = new JFrame(text(
            portugueseUserInterface,
            "AldeRia Community setup",
            "Configuração AldeRia Community"
        ));
        // Closing this frame does nothing; its lifetime is ended only by the dispose in
        // showWizard.
        frame.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        frame.setIconImage(Branding.windowIcon());
        frame.getContentPane().setBackground(Branding.SURFACE);
        return frame;
    }

    private String text(String english, String portuguese) {
        return text(portugueseUserInterface, english, portuguese);
    }

    /**
     * Static so the constructor can use it inside the super() call; the instance overload above
     * supplies the stored flag.
     */
    private static String text(boolean portugueseUserInterface, String english, String portuguese) {
        return portugueseUserInterface ? portuguese : english;
    }

    private static JPanel createSidebar() {
        JPanel sidebar = new JPanel();
        sidebar.setBackground(Branding.NAVY);
        sidebar.setLayout(new BoxLayout(sidebar, BoxLayout.Y_AXIS));
        sidebar.setBorder(Branding.border(26, 20, 20, 20));
        JLabel symbol = new JLabel(Branding.horizontalLogo(40));
        symbol.setAlignmentX(CENTER_ALIGNMENT);
        sidebar.add(symbol);
        // The glue takes the remaining height, keeping the logo pinned to the top of the sidebar.
        sidebar.add(Box.createVerticalGlue());
        return sidebar;
    }

    private static void addSection(
        JPanel panel, GridBagConstraints constraints, int row, String title
    ) {
        constraints.gridx = 0;
        constraints.gridy = row;
        // Headings span both columns; gridwidth is set back to 1 afterwards because later addField
        // calls rely on single-column cells.
        constraints.gridwidth = 2;
        constraints.weightx = 1;
        JLabel section = new JLabel(title);
        section.setForeground(Branding.CYAN);
        section.setFont(Branding.font(Font.BOLD, 10));
        // The first heading (row 0) gets no top margin; later headings get 11 pixels to separate
        // them from the fields above.
        section.setBorder(Branding.border(row == 0 ? 0 : 11, 0, 3, 0));
        panel.add(section, constraints);
        constraints.gridwidth = 1;
    }

    private static void styleButton(JButton button, Color background, Color foreground) {
        button.setBackground(background);
        button.setForeground(foreground);
        button.setFont(Branding.font(Font.BOLD, 12));
        button.setFocusPainted(false);
        button.setBorder(Branding.border(8, 12, 8, 12));
    }

    private static String generateInternalRootPassword() {
        // 32 random bytes encode to 43 URL-safe Base64 characters once padding is dropped (32 × 8
        // / 6 rounds up to 43).
        byte[] randomBytes = new byte[32];
        new SecureRandom().nextBytes(randomBytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(randomBytes);
    }

    private static String rootMessage(Throwable throwable) {
        Throwable current = throwable;
        // Walks to the innermost cause; if that cause has no message, its toString() (class name)
        // is shown instead.
        while (current.getCause() != null) {
            current = current.getCause();
        }
        return current.getMessage() == null ? current.toString() : current.getMessage();
    }
}
