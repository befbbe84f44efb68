/*
 * Hosts a SetupParentPanel in a non-modal window titled UPDATE_TITLE, and closing it exits the
 * application.
 */
package ida.setup.gui;

import javax.swing.JFrame;

public class SetupFrame extends JFrame {

  private static final long serialVersionUID = 1L;

  public SetupFrame(SetupParentPanel mainPanel) {
    this.setTitle(SetupParentPanel.UPDATE_TITLE.getTranslation());
    this.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    this.setResizable(true);
    this.setContentPane(mainPanel);
  }

}
