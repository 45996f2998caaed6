/*
 * Shows a window for editing the stored local distribution configuration and applying it through a
 * ServerCoordinator. The constructor loads the stored configuration, fills the fields and builds
 * the layout. Save checks the form on the UI thread and builds a validated DistributionConfig. It
 * then disables the inputs and hands the config plus any new passwords to the coordinator, closing
 * on success or re-enabling the form with the innermost error on failure. Every visible string
 * goes through text(), chosen once from the store's language flag. The URL link follows the port
 * field through a document listener.
 */
package com.alderia.community.dist.ui;

import com.alderia.community.dist.config.ConfigStore;
import com.alderia.community.dist.config.DistributionConfig;
import com.alderia.community.dist.runtime.ServerCoordinator;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.net.URI;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/** Local configuration form. */
public final class ConfigurationDialog extends JFrame {

  /**
   * Read once in the constructor; text() picks each string from it, so the language cannot change
   * while the window is open.
   */
  private final boolean portugueseUserInterface;
  private final JTextField databaseNameField = new JTextField(22);
  /**
   * The constructor never overwrites this text, and save writes the same literal into the new
   * configuration rather than reading it back from this field.
   */
  private final JTextField databaseUserField = new JTextField("alderia", 22);
  /**
   * Both password fields start empty; an empty or blank value is passed on to the coordinator as
   * the "keep the current password" case.
   */
  private final JPasswordField databasePasswordField = new ExistingPasswordField(22);
  private final JTextField administratorUserField = new JTextField(22);
  private final JPasswordField administratorPasswordField = new ExistingPasswordField(22);
  private final JTextField applicationPortField = new JTextField(22);
  private final JButton platformUrlButton = new JButton();
  private final JLabel messageLabel = new JLabel(" ");
  /**
   * Kept as a field so the constructor can make it the root pane's default button (Enter triggers
   * save) and setInputsEnabled can disable it; its label is set in buildContent.
   */
  private final JButton saveButton = Branding.actionButton("", Branding.TEAL, Branding.MIDNIGHT);

  public ConfigurationDialog(ConfigStore configStore, ServerCoordinator serverCoordinator) {
    super(configStore.isPortugueseUserInterface()
        ? "Configuração local — AldeRia Community Edition"
        : "Local configuration — AldeRia Community Edition");
    this.portugueseUserInterface = configStore.isPortugueseUserInterface();
    // Throws when nothing is stored, so the window is never built without a baseline configuration
    // to compare against and carry ports over from.
    DistributionConfig config = configStore.loadDistributionConfig()
        .orElseThrow(() -> new IllegalStateException("AldeRia Community is not configured."));
    databaseNameField.setText(config.databaseName());
    // The database user is fixed at installation and cannot be edited here.
    databaseUserField.setEnabled(false);
    databaseUserField.setToolTipText(text(
        "Fixed during installation",
        "Definido durante a instalação"
    ));
    administratorUserField.setText(config.platformAdminUser());
    applicationPortField.setText(Integer.toString(config.frontendPort()));
    setIconImage(Branding.windowIcon());
    buildContent(config, serverCoordinator);
    // pack first so getHeight returns the packed preferred height; the minimum size then fixes the
    // width at 610 pixels and keeps that height.
    pack();
    setMinimumSize(new Dimension(610, getHeight()));
    setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
    setLocationRelativeTo(null);
    setAlwaysOnTop(true);
    getRootPane().setDefaultButton(saveButton);
  }

  private void buildContent(DistributionConfig currentConfig, ServerCoordinator serverCoordinator) {
    JPanel fields = new JPanel(new GridBagLayout());
    fields.setBackground(Branding.SURFACE);
    GridBagConstraints constraints = new GridBagConstraints();
    constraints.insets = new Insets(4, 0, 4, 0);
    constraints.fill = GridBagConstraints.HORIZONTAL;

    // row++ moves each section header or field to the next grid row, giving rows 0 to 9; the last
    // addField uses row without incrementing because nothing follows it.
    int row = 0;
    addSection(fields, constraints, row++, text("DATABASE", "BANCO LOCAL"));
    addField(fields, constraints, row++, text("Database name", "Nome do banco"), databaseNameField);
    addField(fields, constraints, row++, text("Database user (fixed)", "Usuário do banco (fixo)"), databaseUserField);
    addField(fields, constraints, row++, text("New database password (optional)", "Nova senha do banco (opcional)"),
        databasePasswordField);

    addSection(fields, constraints, row++, text("PLATFORM ACCESS", "ACESSO À PLATAFORMA"));
    addField(fields, constraints, row++, text("Platform Admin user", "Usuário Admin da Plataforma"),
        administratorUserField);
    addField(fields, constraints, row++, text("New Admin password (optional)", "Nova senha Admin (opcional)"),
        administratorPasswordField);

    addSection(fields, constraints, row++, text("PLATFORM ADDRESS", "ENDEREÇO DA PLATAFORMA"));
    addField(fields, constraints, row++, text("Port", "Porta"), applicationPortField);
    configurePlatformUrlLink();
    addField(fields, constraints, row, text("Platform URL", "URL da plataforma"), platformUrlButton);

    JLabel title = new JLabel(text("Local configuration", "Configuração local"));
    title.setForeground(Branding.WHITE);
    title.setFont(Branding.font(Font.BOLD, 20));
    JLabel hint = new JLabel(text(
        "Enter a password only when you need to replace it.",
        "Preencha uma senha apenas se precisar substituí-la."
    ));
    hint.setForeground(Branding.MUTED);
    hint.setFont(Branding.font(Font.PLAIN, 12));
    hint.setBorder(Branding.border(4, 0, 12, 0));

    JButton cancelButton = Branding.actionButton(text("Cancel", "Cancelar"), Branding.NAVY, Branding.CLOUD);
    cancelButton.addActionListener(event -> dispose());
    saveButton.setText(text("Save and restart", "Salvar e reiniciar"));
    // The configuration loaded at construction stays the baseline for every save attempt,
    // including retries after a failure.
    saveButton.addActionListener(event -> save(currentConfig, serverCoordinator));
    JPanel actions = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
    actions.setOpaque(false);
    actions.add(cancelButton);
    actions.add(saveButton);

    JPanel footer = new JPanel(new BorderLayout());
    footer.setOpaque(false);
    messageLabel.setBorder(Branding.border(7, 0, 5, 0));
    messageLabel.setForeground(Branding.MUTED);
    footer.add(messageLabel, BorderLayout.CENTER);
    footer.add(actions, BorderLayout.SOUTH);

    JPanel header = new JPanel();
    header.setOpaque(false);
    header.setLayout(new BoxLayout(header, BoxLayout.Y_AXIS));
    header.add(title);
    header.add(hint);

    JPanel main = new JPanel(new BorderLayout());
    main.setBackground(Branding.SURFACE);
    main.setBorder(Branding.border(18, 22, 15, 22));
    main.add(header, BorderLayout.NORTH);
    main.add(fields, BorderLayout.CENTER);
    main.add(footer, BorderLayout.SOUTH);
    setLayout(new BorderLayout());
    add(main, BorderLayout.CENTER);
  }

  /** Styles the platform URL as a link whose text follows the port field. */
  private void configurePlatformUrlLink() {
    platformUrlButton.setHorizontalAlignment(SwingConstants.LEFT);
    platformUrlButton.setMargin(new Insets(0, 0, 0, 0));
    platformUrlButton.setBorder(Branding.border(0, 0, 0, 0));
    platformUrlButton.setBorderPainted(false);
    platformUrlButton.setContentAreaFilled(false);
    platformUrlButton.setOpaque(false);
    platformUrlButton.setForeground(Branding.CYAN);
    platformUrlButton.setFont(Branding.font(Font.PLAIN, 12));
    platformUrlButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    platformUrlButton.setToolTipText(text(
        "Open platform in your browser",
        "Abrir a plataforma no navegador"
    ));
    platformUrlButton.addActionListener(event -> openPlatformUrl());
    applicationPortField.getDocument().addDocumentListener(new DocumentListener() {
      @Override
      public void insertUpdate(DocumentEvent event) {
        updatePlatformUrlText();
      }

      @Override
      public void removeUpdate(DocumentEvent event) {
        updatePlatformUrlText();
      }

      @Override
      public void changedUpdate(DocumentEvent event) {
        updatePlatformUrlText();
      }
    });
    // The port text was set in the constructor before this listener existed, so the initial URL
    // has to be written explicitly.
    updatePlatformUrlText();
  }

  private void updatePlatformUrlText() {
    platformUrlButton.setText("http://127.0.0.1:" + applicationPortField.getText().trim() + "/app/");
  }

  private void openPlatformUrl() {
    try {
      // URI.create rejects malformed text (for example a port field containing spaces), getDesktop
      // fails on systems without desktop support, and browse can throw IOException; the catch
      // turns any of these into a message instead of an exception on the UI thread.
      Desktop.getDesktop().browse(URI.create(platformUrlButton.getText()));
    } catch (Exception exception) {
      messageLabel.setForeground(Branding.ERROR);
      messageLabel.setText(text("Could not open the platform URL.", "Não foi possível abrir a URL da plataforma."));
    }
  }

  /**
   * Checks run in order and the first failure is thrown as an IllegalArgumentException with a
   * localized message, which the catch at the end shows in the message label without touching the
   * inputs.
   */
  private void save(DistributionConfig currentConfig, ServerCoordinator serverCoordinator) {
    try {
      String administratorUser = administratorUserField.getText().trim();
      String administratorPassword = new String(administratorPasswordField.getPassword());
      // Renaming the admin requires a password: changing the user from admin to ops with an empty
      // field is rejected, while keeping the name with an empty field keeps the current password.
      if (!currentConfig.platformAdminUser().equals(administratorUser)
          && administratorPassword.isBlank()) {
        throw new IllegalArgumentException(text(
            "A new Admin password is required when changing the platform Admin user.",
            "Uma nova senha Admin é necessária ao alterar o usuário Admin da Plataforma."
        ));
      }
      // A blank password passes as "keep"; a non-blank one of 9 characters is rejected and one of
      // 10 is accepted. Whitespace-only input counts as blank.
      if (!administratorPassword.isBlank() && administratorPassword.length() < 10) {
        throw new IllegalArgumentException(text(
            "New Admin password must contain at least 10 characters.",
            "A nova senha Admin deve ter ao menos 10 caracteres."
        ));
      }
      String databasePassword = new String(databasePasswordField.getPassword());
      if (!databasePassword.isBlank() && databasePassword.length() < 10) {
        throw new IllegalArgumentException(text(
            "New database password must contain at least 10 characters.",
            "A nova senha do banco deve ter ao menos 10 caracteres."
        ));
      }

      // The database user is always "alderia", and the database and backend ports are carried
      // over unchanged. Any RuntimeException from validated() is shown in the message label by the
      // catch below.
      DistributionConfig newConfig = new DistributionConfig(
          databaseNameField.getText().trim(),
          "alderia",
          currentConfig.databasePort(),
          currentConfig.backendPort(),
          applicationPort(),
          administratorUser
      ).validated();

      // Inputs are disabled before the asynchronous update so Save cannot start a second update;
      // Cancel is not included and can still dispose the window meanwhile.
      setInputsEnabled(false);
      messageLabel.setForeground(Branding.CYAN);
      messageLabel.setText(text(
          "Saving configuration and restarting services...",
          "Aplicando configuração e reiniciando os serviços..."
      ));
      serverCoordinator.updateConfiguration(newConfig, databasePassword, administratorPassword)
          .whenComplete((ignored, failure) -> SwingUtilities.invokeLater(() -> {
            if (failure == null) {
              dispose();
            } else {
              setInputsEnabled(true);
              messageLabel.setForeground(Branding.ERROR);
              messageLabel.setText(rootMessage(failure));
            }
          }));
    } catch (RuntimeException exception) {
      messageLabel.setForeground(Branding.ERROR);
      messageLabel.setText(exception.getMessage());
    }
  }

  /**
   * databaseUserField is not included, so it stays disabled when a failed save re-enables
   * everything else.
   */
  private void setInputsEnabled(boolean enabled) {
    databaseNameField.setEnabled(enabled);
    databasePasswordField.setEnabled(enabled);
    administratorUserField.setEnabled(enabled);
    administratorPasswordField.setEnabled(enabled);
    applicationPortField.setEnabled(enabled);
    platformUrlButton.setEnabled(enabled);
    saveButton.setEnabled(enabled);
  }

  /**
   * The label goes in column 0 with no extra width and a 12-pixel right gap; the component goes in
   * column 1 and takes all spare width. The shared constraints object is mutated, so every field
   * sets gridx, gridy, weightx and insets itself.
   */
  private static void addField(JPanel panel, GridBagConstraints constraints, int row, String label,
      JComponent component) {
    constraints.gridx = 0;
    constraints.gridy = row;
    constraints.weightx = 0;
    constraints.insets = new Insets(4, 0, 4, 12);
    JLabel fieldLabel = new JLabel(label);
    fieldLabel.setForeground(Branding.CLOUD);
    fieldLabel.setFont(Branding.font(Font.PLAIN, 12));
    panel.add(fieldLabel, constraints);
    constraints.gridx = 1;
    constraints.weightx = 1;
    constraints.insets = new Insets(4, 0, 4, 0);
    component.setFont(Branding.font(Font.PLAIN, 12));
    // Buttons return before the text-field colouring, so the URL link keeps the colours set in
    // configurePlatformUrlLink.
    if (component instanceof JButton) {
      panel.add(component, constraints);
      return;
    }
    // Disabled text fields blend into the dark background; enabled ones are light.
    if (component.isEnabled()) {
      component.setForeground(Branding.MIDNIGHT);
      component.setBackground(Branding.WHITE);
    } else {
      component.setForeground(Branding.MUTED);
      component.setBackground(Branding.NAVY);
      // Without this, the disabled field would draw its text in the look and feel's disabled
      // colour instead of MUTED; JPasswordField also matches this check.
      if (component instanceof JTextField textField) {
        textField.setDisabledTextColor(Branding.MUTED);
      }
    }
    panel.add(component, constraints);
  }

  /**
   * Headers span both columns; the first gets no top inset, later ones 9 pixels to separate
   * sections. gridwidth is reset to 1 because addField never sets it and reuses these constraints.
   */
  private static void addSection(JPanel panel, GridBagConstraints constraints, int row, String title) {
    constraints.gridx = 0;
    constraints.gridy = row;
    constraints.gridwidth = 2;
    constraints.weightx = 1;
    constraints.insets = new Insets(row == 0 ? 0 : 9, 0, 2, 0);
    JLabel section = new JLabel(title);
    section.setForeground(Branding.CYAN);
    section.setFont(Branding.font(Font.BOLD, 10));
    panel.add(section, constraints);
    constraints.gridwidth = 1;
  }

  /** Password field that shows a mask while empty and unfocused; empty means "keep the current one". */
  private static final class ExistingPasswordField extends JPasswordField {
    private static final String EXISTING_PASSWORD_MASK = "•••••";

    /**
     * The mask depends on both focus and content, so both focus changes and document edits trigger
     * a repaint; otherwise the mask would linger after typing starts or return late.
     */
    private ExistingPasswordField(int columns) {
      super(columns);
      addFocusListener(new FocusAdapter() {
        @Override
        public void focusGained(FocusEvent event) {
          repaint();
        }

        @Override
        public void focusLost(FocusEvent event) {
          repaint();
        }
      });
      getDocument().addDocumentListener(new DocumentListener() {
        @Override
        public void insertUpdate(DocumentEvent event) {
          repaint();
        }

        @Override
        public void removeUpdate(DocumentEvent event) {
          repaint();
        }

        @Override
        public void changedUpdate(DocumentEvent event) {
          repaint();
        }
      });
    }

    @Override
    protected void paintComponent(Graphics graphics) {
      super.paintComponent(graphics);
      // The mask is drawn only when the field is unfocused and empty, so typed characters and the
      // caret are never covered.
      if (hasFocus() || getPassword().length > 0) {
        return;
      }
      // A copy of the Graphics keeps the colour and font changes from leaking into later painting;
      // the finally releases it even if drawing throws.
      Graphics2D graphics2d = (Graphics2D) graphics.create();
      try {
        graphics2d.setColor(Branding.MUTED);
        graphics2d.setFont(getFont());
        FontMetrics metrics = graphics2d.getFontMetrics();
        // Centres the baseline vertically: height 30, font height 16 and ascent 12 give (30 - 16)
        // / 2 + 12 = 19.
        int textY = ((getHeight() - metrics.getHeight()) / 2) + metrics.getAscent();
        graphics2d.drawString(EXISTING_PASSWORD_MASK, getInsets().left + 3, textY);
      } finally {
        graphics2d.dispose();
      }
    }
  }

  /**
   * Only the number format is checked here; text like 80a becomes an IllegalArgumentException that
   * keeps the parse error as its cause, and the value's range is not checked in this method.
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

  private String text(String english, String portuguese) {
    return portugueseUserInterface ? portuguese : english;
  }

  /**
   * Follows getCause to the innermost throwable, so a wrapper around an IOException with the
   * message "refused" yields "refused"; a null message falls back to toString so the label is
   * never empty.
   */
  private static String rootMessage(Throwable throwable) {
    Throwable current = throwable;
    while (current.getCause() != null) {
      current = current.getCause();
    }
    return current.getMessage() == null ? current.toString() : current.getMessage();
  }
}
