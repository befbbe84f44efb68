/*
 * Wraps a SetupParentPanel in a modal dialog titled UPDATE_TITLE that only disposes itself when
 * closed.
 */
package ida.setup.gui;

import javax.swing.JDialog;

public class SetupDialog extends JDialog {

  private static final long serialVersionUID = 1L;

  public SetupDialog(SetupParentPanel mainPanel) {
    this.setModal(true);
    this.setTitle(SetupParentPanel.UPDATE_TITLE.getTranslation());
    this.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
    this.setResizable(true);
    this.setContentPane(mainPanel);
  }

}
