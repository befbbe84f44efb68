/*
 * Base panel for the setup screens. It provides a row that shows the current application folder as
 * a clickable file link, optionally with a change button. The folder is read from the IdaSetup
 * singleton when the row is built. The change button asks the user for a new folder, picks the
 * setup operation that fits it, and passes both to IdaSetup.reinitialize. InstallSettingsPanel and
 * SetupProgressPanel both extend this panel.
 */
package ida.setup.gui;

import ida.base.data.links.ExternalLink;
import ida.base.data.links.LinkType;
import ida.gui.tools.LinkLabel;
import ida.setup.IdaSetup;
import ida.setup.SetupOperation;
import ida.setup.SetupTargetPaths;

import java.awt.Dimension;
import java.awt.Font;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import tf.base.Trans;

@SuppressWarnings("serial")
public class SetupSettingsPanel extends JPanel {

  private static final long serialVersionUID = 1L;
  private static final Trans CHANGE = new Trans("CHANGE", "\u00e4ndern");
  protected static final Trans APP_FOLDER = new Trans("APP_FOLDER", "IDA-Programmverzeichnis: ");

  /**
   * Creates the application folder panel with a change button.
   */
  protected JPanel createAppFolderPanel() {
    return this.createAppFolderPanel(true, APP_FOLDER.getTranslation());
  }

  /**
   * Creates the application folder panel, optionally with a change button.
   */
  protected JPanel createAppFolderPanel(boolean changeAllowed, String title) {
    JPanel appFolderPanel = new JPanel();
    appFolderPanel.add(new JLabel(title));
    // The path is read once, when the row is built, so it shows the folder that was current at
    // that moment.
    String path =
        IdaSetup.getInstance().getSetupTargetPaths().getAppFolder().getAbsolutePath();
    LinkLabel appFolderLabel = new LinkLabel(
        new ExternalLink(LinkType.FILE, new Trans("APP_PATH", path, false)), null);
    appFolderLabel.setText(path);
    appFolderLabel.setIcon(null);
    appFolderLabel.setFont(appFolderLabel.getFont().deriveFont(Font.BOLD));
    appFolderPanel.add(appFolderLabel);
    if (changeAllowed) {
      JButton changeButton = new JButton(CHANGE.getTranslation());
      // The button keeps its natural width but is forced to a height of 20 pixels.
      changeButton.setPreferredSize(new Dimension(changeButton.getPreferredSize().width, 20));
      appFolderPanel.add(changeButton);
      changeButton.addActionListener(e -> this.changeAppFolder());
    }
    return appFolderPanel;
  }

  /**
   * Lets the user choose another application folder and reinitializes the setup.
   */
  protected void changeAppFolder() {
    IdaSetup setup = IdaSetup.getInstance();
    File newAppFolder =
        SetupTargetPaths.askUserForAppDir(setup.getSetupTargetPaths().getAppFolder(), false);
    if (newAppFolder == null) {
      // canceled by user
      return;
    }
    SetupOperation operation = setup.getSetupOperation();
    // A folder that already holds IDA turns UNKNOWN or INSTALLATION into FULL_UPDATE and keeps any
    // other operation, so DEINSTALLATION stays DEINSTALLATION.
    if (SetupTargetPaths.isIDADir(newAppFolder)) {
      operation = (operation == SetupOperation.UNKNOWN
          || operation == SetupOperation.INSTALLATION) ? SetupOperation.FULL_UPDATE : operation;
    } else {
      // only clean installation for directory without IDA
      operation = SetupOperation.INSTALLATION;
    }
    // The setup is rebuilt for the new folder with the chosen operation.
    setup.reinitialize(newAppFolder, operation);
  }

}
