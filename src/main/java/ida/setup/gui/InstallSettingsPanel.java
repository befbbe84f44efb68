/*
 * Builds the screen that starts a fresh installation, with a header, the target folder with a
 * change button, an info label, a terms checkbox with a link to the terms, and a start button.
 * Building the info text measures the files to install and checks the free space on the target
 * volume, and it records the result in enoughSpaceOnDevice. The start button's listener later
 * checks that flag and the checkbox. Only if the terms are accepted and there is enough space does
 * it hand the same change list to IdaInstaller. The terms are checked first, so a user with too
 * little space is told about the terms before the space.
 */
package ida.setup.gui;

import ida.base.FileOperations;
import ida.base.IDAStringOperations;
import ida.base.ReleaseInfos;
import ida.base.data.links.ExternalLink;
import ida.base.data.links.LinkType;
import ida.base.gui.basement.UMH;
import ida.core.OrderService;
import ida.gui.tools.LinkLabel;
import ida.setup.IdaSetup;
import ida.setup.VersionExtractor;
import ida.setup.diff.FileChange;

import info.clearthought.layout.TableLayout;

import java.awt.BorderLayout;
import java.awt.Font;
import java.io.File;
import java.util.List;
import java.util.stream.Stream;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import org.apache.log4j.Logger;

import tf.base.Trans;

/**
 * Panel after calling the setup
 *
 */
public class InstallSettingsPanel extends SetupSettingsPanel {

  private static final Logger log = Logger.getLogger(InstallSettingsPanel.class);
  private static final long serialVersionUID = 1L;

  /**
   * Each Trans pairs a key with a default text, and the %s placeholders are filled by passing
   * arguments to getTranslation, as getInfoText does.
   */
  private static final Trans VERSION = new Trans("VERSION", "Version: %s");
  private static final Trans START_INSTALLATION = new Trans("START_INSTALLATION",
      "Installation starten");
  private static final Trans TARGET_FOLDER = new Trans("TARGET_FOLDER", "Zielverzeichnis");
  private static final Trans FILE_OVERVIEW = new Trans("FILE_CHANGE_OVERVIEW",
      "Die Installation erfordert %s");
  private static final Trans VOLUME_INFO = new Trans("VOLUME_INFO", "Freier Speicher auf '%s' : ");
  private static final Trans FIRST_ACCEPT_AGB = new Trans("FIRST_ACCEPT_AGB",
      "Zur Ausf\u00fchrung der Installation m\u00fcssen sie zuerst die allgemeinen Gesch\u00e4ftsbedingungen lesen und akzeptieren");
  private static final Trans ACCEPT_AGB = new Trans("ACCEPT_AGB",
      "Ich akzeptiere die allgemeinen Gesch\u00e4ftsbedingungen");
  private static final Trans NOT_ENOUGH_SPACE =
      new Trans("NOT_ENOUGH_SPACE", "Es steht nicht gen\u00fcgend Speicherplatz zur Verf\u00fcgung");

  private JButton continueButton;
  /**
   * The list is kept as given, both to size the installation and to pass to IdaInstaller when the
   * user confirms.
   */
  private final List<FileChange> changes;

  /**
   * Constructor
   */
  public InstallSettingsPanel(List<FileChange> changes) {
    this.changes = changes;
    // The content sits in the middle column between two FILL columns, which centers it
    // horizontally.
    double[] cols = new double[] { TableLayout.FILL, TableLayout.PREFERRED, TableLayout.FILL };
    // The FILL rows at the top and bottom center the block vertically, and the 10 pixel rows are
    // gaps. That puts the header at row 1, the folder at 3, the info at 5, the checkbox at 7, the
    // link at 8 and the button at 10, matching the add calls below.
    double[] rows = new double[] {TableLayout.FILL, TableLayout.PREFERRED, 10, // short vertical gap
        TableLayout.PREFERRED, 10, // short vertical gap
        TableLayout.PREFERRED, 10, // short vertical gap
        TableLayout.PREFERRED, TableLayout.PREFERRED, 10, // short vertical gap
        TableLayout.PREFERRED, TableLayout.FILL};
    this.setLayout(new TableLayout(new double[][] {cols, rows}));
    JLabel headerLabel = new JLabel("Installation " + ReleaseInfos.SOFTWARE_NAME.getTranslation());
    headerLabel.setFont(new Font("Dialog", Font.BOLD, 20));
    this.add(headerLabel, TableLayoutHelper.center(1, 1));
    this.add(this.createAppFolderPanel(true, TARGET_FOLDER.getTranslation()),
        TableLayoutHelper.left(1, 3));
    // Building the info text also sets enoughSpaceOnDevice, so this call must happen before the
    // start button can be used.
    JLabel infoLabel = new JLabel(getInfoText(changes));
    infoLabel.setHorizontalTextPosition(SwingConstants.LEFT);
    this.add(infoLabel, TableLayoutHelper.left(1, 5));
    this.add(this.getAgbCheckBox(), TableLayoutHelper.left(1, 7));
    ExternalLink link = new ExternalLink(LinkType.BROWSE, OrderService.GENERAL_BUSINESS_TERMS_URL);
    JPanel linkPanel = new JPanel(new BorderLayout());

    LinkLabel agbLink = new LinkLabel(link, null);
    agbLink.setAlignmentX(0.5f);
    // The label shows the translated URL text itself rather than a caption.
    agbLink.setText(link.getLinkURL().getTranslation());

    // Monospaced arrows on the west and east sides flank the terms link.
    linkPanel.add(createMonoLabel(" ---> "), BorderLayout.WEST);
    linkPanel.add(agbLink, BorderLayout.CENTER);
    linkPanel.add(createMonoLabel(" <---"), BorderLayout.EAST);

    this.add(linkPanel, TableLayoutHelper.left(1, 8));
    this.add(this.getContinueButton(), TableLayoutHelper.center(1, 10));
  }

  private JLabel createMonoLabel(String text) {
    JLabel label = new JLabel(text);
    label.setFont(new Font("Monospaced", Font.BOLD, 12));
    return label;
  }

  /**
   * Builds the HTML info text with version, required space and free space on the target volume.
   */
  private String getInfoText(List<FileChange> changes) {
    StringBuilder sb = new StringBuilder();
    VersionExtractor ve = IdaSetup.getInstance().getVersionExtractor();
    sb.append(VERSION.getTranslation(ve.getNewReleaseVersion()));
    sb.append("\n\n");
    // An entry that has a child list counts only the lengths of its children, and an entry without
    // one counts its own file's length. For example, a change with children of 300 and 700 bytes
    // plus a plain file of 50 bytes gives 1050.
    long allBytes = changes.stream()
        .flatMap(fc -> (fc.getChildList() != null) ? fc.getChildList().stream() : Stream.of(fc))
        .mapToLong(fc -> fc.getFile().length()).sum();
    File appFolder = IdaSetup.getInstance().getSetupTargetPaths().getAppFolder();
    sb.append(FILE_OVERVIEW.getTranslation(IDAStringOperations.getByteSizeStr(allBytes)));
    sb.append("\n");

    // Free space is measured on the volume that holds the application folder, not on the folder
    // itself.
    String volume = FileOperations.getVolume(appFolder);
    long freeSpace = new File(volume).getFreeSpace();
    // A margin of 1,000,000 bytes is required beyond the install size. With allBytes at 5,000,000,
    // the free space must exceed 6,000,000, so exactly 6,000,000 counts as too little.
    this.enoughSpaceOnDevice = freeSpace > allBytes + 1_000_000L;
    // The free space is shown in green when it is sufficient and in red otherwise.
    sb.append(VOLUME_INFO.getTranslation(volume)).append("<font color=\"")
        .append(this.enoughSpaceOnDevice ? "green" : "red").append("\">")
        .append(IDAStringOperations.getByteSizeStr(freeSpace));
    return IDAStringOperations.toHTML(sb.toString());
  }

  /**
   * Field initializers run before the constructor body whatever their position in the class, so
   * this default does not overwrite the value that getInfoText sets during construction.
   */
  private boolean enoughSpaceOnDevice = true;
  private JCheckBox agbAccepted;

  /**
   * This method initializes agbAccepted
   *
   * @return javax.swing.JCheckBox
   */
  public JCheckBox getAgbCheckBox() {
    // The checkbox is created lazily on first call. The constructor calls this method, so the
    // start button's listener can read the field directly.
    if (this.agbAccepted == null) {
      this.agbAccepted = new JCheckBox();
      this.agbAccepted.setText(ACCEPT_AGB.getTranslation());
    }
    return this.agbAccepted;
  }

  /**
   * This method initializes continueButton
   *
   * @return javax.swing.JButton
   */
  public JButton getContinueButton() {
    if (this.continueButton == null) {
      this.continueButton = new JButton();
      this.continueButton.setText(START_INSTALLATION.getTranslation());
      this.continueButton.addActionListener(e -> {
        // The conditions are checked in order: terms first, then space, and only when both pass
        // does the installation start.
        if (!this.agbAccepted.isSelected()) {
          UMH.blockingInfo(FIRST_ACCEPT_AGB.getTranslation());
        } else if (!this.enoughSpaceOnDevice) {
          UMH.blockingInfo(NOT_ENOUGH_SPACE.getTranslation());
        } else {
          // A new installer is created on each confirmed click and receives the change list
          // unchanged.
          new IdaInstaller().startInstallation(this.changes);
        }
      });
    }
    return this.continueButton;
  }

}
