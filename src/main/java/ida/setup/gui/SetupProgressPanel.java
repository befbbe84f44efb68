/*
 * Shows the progress of a SwingWorker, with the application folder, optionally the config and
 * backup folders, an info label, and a centered progress bar. registerTask sets the label text,
 * resets the bar and subscribes this panel to the worker's property changes, and propertyChange
 * then copies the worker's progress into the bar. showUpdateResult hides the bar and shows the
 * final text. On Windows, if the IDA executable is found in the application folder, it replaces
 * the bar with a start button. That button launches the executable, closes the active window,
 * waits up to 10 seconds and exits this JVM.
 */
package ida.setup.gui;

import ida.base.IDAResourceFileSearcher;
import ida.base.IDAStringOperations;
import ida.base.OSCheck;
import ida.base.config.PathResolver;
import ida.base.data.links.ExternalLink;
import ida.base.data.links.LinkType;
import ida.base.gui.basement.UMH;
import ida.base.gui.basement.WindowTools;
import ida.gui.tools.LinkLabel;
import ida.setup.IdaSetup;
import ida.setup.SetupResourcePaths;
import ida.setup.SetupTargetPaths;

import info.clearthought.layout.TableLayout;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Window;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;

import org.apache.log4j.Logger;

import tf.base.Trans;

/**
 * Panel during installation or update
 */
public class SetupProgressPanel extends SetupSettingsPanel
    implements PropertyChangeListener {

  private static final Logger log = Logger.getLogger(SetupProgressPanel.class);
  private static final long serialVersionUID = 1L;
  public static final Trans ROLLBACK = new Trans("ROLLBACK", "Update wird zur\u00fcckgerollt.");
  public static final Trans UPDATE = new Trans("UPDATE", "Kopiere IDA-Dateien");
  private static final Trans SECURITY_COPY_DIR =
      new Trans("SECURITY_COPY", "Verzeichnis der Sicherungskopie:");
  private static final Trans START_IDA = new Trans("START_IDA", "Starte IDA");

  private final JLabel infoLabel;

  private SwingWorker<?, ?> task;

  private JPanel middlePanel = null;

  private final SetupTargetPaths setupTargetPaths;
  private JProgressBar progressBar;

  /**
   * Constructor. Folder panels in rows with centered progress bar below the info label
   */
  public SetupProgressPanel(SetupTargetPaths setupTargetPaths, File securityCopyFolder) {
    this.setupTargetPaths = setupTargetPaths;
    // The folder panels use rows 0 to 2. The info label spans columns 0 to 3 in row 4, and the
    // middle component spans the same columns in row 5.
    double[] cols = new double[] { TableLayout.PREFERRED, TableLayout.FILL, TableLayout.PREFERRED,
        TableLayout.FILL};
    double[] rows = new double[] {TableLayout.PREFERRED, TableLayout.PREFERRED,
        TableLayout.PREFERRED, TableLayout.FILL, TableLayout.PREFERRED, TableLayout.PREFERRED,
        TableLayout.FILL};
    this.setLayout(new TableLayout(new double[][] {cols, rows}));
    this.add(this.createAppFolderPanel(false, APP_FOLDER.getTranslation()),
        TableLayoutHelper.left(0, 0));
    // Without a backup folder, rows 1 and 2 stay empty.
    if (securityCopyFolder != null) {
      this.add(UpdateSettingsPanel.getConfigFolderPanel(), TableLayoutHelper.left(0, 1));
      this.add(getSecurityCopyFolderPanel(securityCopyFolder), TableLayoutHelper.left(0, 2));
    }
    this.infoLabel = new JLabel();
    this.infoLabel.setHorizontalTextPosition(SwingConstants.CENTER);
    this.infoLabel.setHorizontalAlignment(SwingConstants.CENTER);
    this.add(this.infoLabel, TableLayoutHelper.center(0, 3, 4, 4));
    // The progress bar is created here, before registerTask and propertyChange use the field
    // directly.
    this.setMiddleComponent(this.getProgressBar());
  }

  /**
   * Replaces the centered middle component with the given one.
   */
  private void setMiddleComponent(Component component) {
    if (this.middlePanel != null) {
      this.remove(this.middlePanel);
    }
    // A fresh wrapper with FILL, PREFERRED and FILL columns is built on each call to keep the
    // component horizontally centered.
    this.middlePanel = new JPanel();
    double[] cols = new double[] {TableLayout.FILL, TableLayout.PREFERRED, TableLayout.FILL};
    double[] rows = new double[] {TableLayout.PREFERRED,};
    this.middlePanel.setLayout(new TableLayout(new double[][] {cols, rows}));
    this.middlePanel.add(component, TableLayoutHelper.center(1, 0));
    this.add(this.middlePanel, TableLayoutHelper.center(0, 3, 5, 5));
    this.validate();
    this.repaint();
  }

  /**
   * Creates a panel with a link to the security copy folder.
   */
  public static Component getSecurityCopyFolderPanel(File securityCopyFolder) {
    JPanel securityCopyFolderPanel = new JPanel();
    securityCopyFolderPanel.add(new JLabel(SECURITY_COPY_DIR.getTranslation()));
    String path = securityCopyFolder.getAbsolutePath();
    File localDir = PathResolver.getAppDataLocalDir();
    String local = localDir.getAbsolutePath();
    // Shortens a path under the local app data dir by cutting that dir's name to 5 characters plus
    // "...". For example, "/home/u/appdata/bak1" becomes "/home/u/appda.../bak1"; a shorter name
    // such as "IDA" is kept whole.
    if (path.startsWith(local)) {
      // reduce length and insert "..."
      String end = path.substring(local.length());
      String start =
          localDir.getParent() + File.separator + localDir.getName().substring(0, Math.min(5, localDir.getName().length())) + "...";
      path = start + end;
    }
    // Paths longer than 100 characters are cut to their first 100 characters followed by "...".
    if (path.length() > 100) {
      path = path.substring(0, 100) + "...";
    }
    // The link points to the full absolute path, and only the displayed text is shortened.
    LinkLabel securityCopyFolderLabel =
        new LinkLabel(new ExternalLink(LinkType.FILE,
            new Trans("SECURITY_COPY_FOLDER", securityCopyFolder.getAbsolutePath())), null);
    securityCopyFolderLabel.setText(path);
    securityCopyFolderLabel.setIcon(null);
    securityCopyFolderPanel.add(securityCopyFolderLabel);
    return securityCopyFolderPanel;
  }

  /**
   * Invoked when task's progress property changes.
   */
  @Override
  public void propertyChange(PropertyChangeEvent evt) {
    // The bar is updated on every property event from the task, whichever property changed, and
    // nothing happens before a task is registered.
    if (this.task != null) {
      this.progressBar.setValue(this.task.getProgress());
    }
  }

  /**
   * Indicate end of update with the given result.
   */
  public void showUpdateResult(Trans result) {
    // The bar is hidden rather than removed, and it stays in the middle panel unless a start
    // button replaces it.
    this.progressBar.setVisible(false);
    this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
    this.infoLabel.setVisible(false);
    this.infoLabel.setBounds(50, 50, 400, 200);
    this.infoLabel.setFont(this.infoLabel.getFont().deriveFont(20f));
    this.infoLabel.setText(result.getTranslation() + "\n");
    this.infoLabel.setBorder(BorderFactory.createEmptyBorder(10, 10, 30, 10));
    this.infoLabel.setVisible(true);
    // The search for the executable is done only on Windows, so elsewhere only the result text is
    // shown.
    if (OSCheck.getOperatingSystemType() == OSCheck.OSType.Windows) {
      // only on windows try to find executable
      final File idaexe =
          IDAResourceFileSearcher.searchInDir(SetupResourcePaths.IDA_EXE, this.setupTargetPaths.getAppFolder());
      // If the executable is not found, the hidden bar stays and no start button is offered.
      if (idaexe != null && idaexe.exists()) {
        log.info("Identified executable under " + idaexe.getAbsolutePath());
        final JButton startIda = new JButton(START_IDA.getTranslation());
        startIda.setToolTipText("Start " + idaexe.getAbsolutePath());
        this.setMiddleComponent(startIda);
        startIda.addActionListener(e -> this.startIda(idaexe));
      }
    }
  }

  private void startIda(File idaExe) {
    try {
      File workingDir = idaExe.getParentFile();
      log.info("Starting " + idaExe.getAbsolutePath() + " without arguments in work directory '"
          + workingDir.getAbsolutePath() + "'");
      // The executable is started without arguments, in its own folder, and shares this process's
      // standard input, output and error.
      ProcessBuilder builder = new ProcessBuilder().directory(workingDir)
          .command(idaExe.getAbsolutePath()).redirectInput(ProcessBuilder.Redirect.INHERIT)
          .redirectError(ProcessBuilder.Redirect.INHERIT)
          .redirectOutput(ProcessBuilder.Redirect.INHERIT);
      Process process = builder.start();
      // The window is closed only after the process has started, so if the start fails the window
      // stays and the error is shown.
      final Window activeWindow = WindowTools.getActiveWindow();
      if (activeWindow != null && activeWindow.isVisible()) {
        activeWindow.dispose();
      }
      try {
        IdaSetup.clearInstance();
        // The wait returns false if IDA is still running after 10 seconds, and the program exits
        // either way.
        boolean ended = process.waitFor(10, TimeUnit.SECONDS);
        log.info("IDA subprocess terminated within 10 seconds=" + ended);
      } catch (InterruptedException | IllegalThreadStateException ie) {
        log.error("Waiting for IDA was interrupted", ie);
      }
      log.info("Calling System.exit on IDAUpdater");
      // The exit code is 0 whether or not the wait finished or was interrupted.
      System.exit(0);
    } catch (IOException e1) {
      UMH.error(e1.getMessage());
    }
  }

  /**
   * Register task to observe property changes
   */
  public void registerTask(SwingWorker<?, ?> task, Trans text) {
    // Detaching from the previous task stops it from moving the bar once a new task takes over.
    if (this.task != null) {
      this.task.removePropertyChangeListener(this);
    }
    this.task = task;
    this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    // The range is 0 to 100, matching the range of a SwingWorker's progress.
    this.progressBar.setMaximum(100);
    this.progressBar.setValue(0);
    this.infoLabel.setText(IDAStringOperations.toHTML(text.getTranslation()));
    // The listener is added last, so progress events only arrive after the bar and label are
    // reset.
    this.task.addPropertyChangeListener(this);
  }

  /**
   * This method initializes progressBar
   *
   * @return javax.swing.JProgressBar
   */
  private JProgressBar getProgressBar() {
    if (this.progressBar == null) {
      this.progressBar = new JProgressBar();
      this.progressBar.setStringPainted(true);
      // The bar has a fixed size of 400 by 30 pixels.
      Dimension dim = new Dimension(400, 30);
      this.progressBar.setPreferredSize(dim);
      this.progressBar.setSize(dim);
      this.progressBar.setMaximumSize(dim);
    }
    return this.progressBar;
  }

}
