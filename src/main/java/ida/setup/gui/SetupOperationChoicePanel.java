/*
 * Lets the user choose what to do with an existing installation that was found at a given folder.
 * The constructor only stores a consumer. init must be called afterwards to lay out the folder
 * message and four buttons. Each button forwards one SetupOperation to the consumer: FULL_UPDATE,
 * DEINSTALLATION, or INSTALLATION for the last two buttons. The panel itself performs none of
 * them.
 */
package ida.setup.gui;

import ida.setup.SetupOperation;

import info.clearthought.layout.TableLayout;

import java.io.File;
import java.util.function.Consumer;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import tf.base.Trans;

/**
 * Panel to make a choice between update, deinstallation or another installation
 */
public class SetupOperationChoicePanel extends JPanel {

  /**
   * This callback receives the chosen operation, and everything that follows the choice happens
   * there.
   */
  private final Consumer<SetupOperation> setupExecutor;

  private static final Trans INSTALLATION_INFO = new Trans("INSTALLATION_INFO",
      "Es wurde eine Installation von IDA gefunden unter '%s'.");

  /**
   * The layout is built here rather than in the constructor, so the found folder can be passed in.
   * Calling init twice would add a second set of components.
   */
  public void init(File appFolder) {
    double[] cols = new double[] { TableLayout.FILL, TableLayout.PREFERRED, TableLayout.FILL };
    // Between the FILL rows, the message goes in row 1 and the buttons in rows 3, 5, 7 and 9, with
    // 10 pixel gaps between them.
    double[] rows = new double[] {TableLayout.FILL, TableLayout.PREFERRED, 10, // short vertical gap
        TableLayout.PREFERRED, 10, // short vertical gap
        TableLayout.PREFERRED, 10, // short vertical gap
        TableLayout.PREFERRED, 10, // short vertical gap
        TableLayout.PREFERRED, TableLayout.FILL};

    this.setLayout(new TableLayout(new double[][] {cols, rows}));
    // String constraints such as "1,1" are read by TableLayout as column, then row.
    this.add(new JLabel(INSTALLATION_INFO.getTranslation(appFolder.getAbsolutePath())), "1,1");
    this.addButton("Update/Repair", "1,3").addActionListener(e -> startUpdateOrRepair());
    this.addButton("Deinstallation", "1,5").addActionListener(e -> deinstallation());
    this.addButton("IDA in anderem Verzeichnis neu installieren", "1,7")
        .addActionListener(e -> newInstallation());
    this.addButton("Andere IDA-Installation ausw\u00e4hlen", "1,9")
        .addActionListener(e -> otherInstallation());
  }

  private void newInstallation() {
    this.setupExecutor.accept(SetupOperation.INSTALLATION);
  }

  private void otherInstallation() {
    this.setupExecutor.accept(SetupOperation.INSTALLATION);
  }

  private void deinstallation() {
    this.setupExecutor.accept(SetupOperation.DEINSTALLATION);
  }

  private void startUpdateOrRepair() {
    this.setupExecutor.accept(SetupOperation.FULL_UPDATE);
  }

  /**
   * Adds a button with the given text at the given layout position.
   */
  private JButton addButton(String text, String layout) {
    // The button is returned so the caller can attach its action listener right after placing it.
    JButton button = new JButton(text);
    this.add(button, layout);
    return button;
  }

  /**
   * Constructor of {@link SetupOperationChoicePanel}.
   */
  public SetupOperationChoicePanel(Consumer<SetupOperation> setupExecutor) {
    this.setupExecutor = setupExecutor;
  }

}
