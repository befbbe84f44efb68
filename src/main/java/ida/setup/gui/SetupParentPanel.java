/*
 * Forms the outer frame of the setup, with a fixed picture in the left column and one changeable
 * content panel on the right. Screens are swapped through setMainPanel, which removes the previous
 * content panel, adds the new one, and validates and repaints so the change shows on a visible
 * window. The fill and left variants only choose how the content fills cell (2, 1). UPDATE_TITLE
 * also serves as the window title for SetupDialog and SetupFrame.
 */
package ida.setup.gui;

import ida.base.IDAIcons;

import info.clearthought.layout.TableLayout;
import info.clearthought.layout.TableLayoutConstraints;

import java.awt.Color;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.BevelBorder;

import org.apache.log4j.Logger;

import tf.base.Trans;

/**
 * Parent main panel for the Setup
 */
@SuppressWarnings("serial")
public class SetupParentPanel extends JPanel {

  private static final Logger log = Logger.getLogger(SetupParentPanel.class);
  private static final long serialVersionUID = 1L;
  public static final Trans UPDATE_TITLE =
      new Trans("UPDATE_TITLE", "Update InstrumentDatenAssistent");
  public static final Trans START_UPDATE = new Trans("START_UPDATE", "Update starten");
  public static final Trans BACK = new Trans("BACK", "zur\u00fcck");

  private JPanel mainPanel;

  public SetupParentPanel() {
    this.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
    // The columns are the picture, a 10 pixel gap, and the content, which takes the remaining
    // width.
    double[] cols = new double[] { TableLayout.PREFERRED, 10, // shortest horizontal gap
        TableLayout.FILL };
    // FILL rows above and below center row 1, which holds both the picture and the content,
    // vertically.
    double[] rows = new double[] {TableLayout.FILL, TableLayout.PREFERRED, TableLayout.FILL,};
    this.setLayout(new TableLayout(new double[][] {cols, rows}));
    // The icon may be null, in which case the label gets no preferred size.
    ImageIcon icon = IDAIcons.getIcon("GCH_Vo_125_Muenzberg_Decke450.png");
    JLabel imageLabel = new JLabel(icon);
    imageLabel.setOpaque(true);
    imageLabel.setBackground(Color.white);
    if (icon != null) {
      // The label is 20 pixels wider and 15 pixels taller than the icon, which leaves a white
      // margin around the picture.
      imageLabel.setPreferredSize(
          new Dimension(icon.getIconWidth() + 20, icon.getIconHeight() + 15));
    }
    Color topLeftColor = new Color(100, 0, 0);
    Color bottomRightColor = new Color(70, 0, 0);
    imageLabel.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED, topLeftColor,
        bottomRightColor));
    this.add(imageLabel, TableLayoutHelper.left(0, 1));
  }

  /**
   * Replaces the current main panel with the given one.
   */
  public void setMainPanel(JPanel newMainPanel, TableLayoutConstraints constraints) {
    // Only the current content panel is tracked, so exactly one is shown at a time.
    if (this.mainPanel != null) {
      this.remove(this.mainPanel);
    }
    this.mainPanel = newMainPanel;
    this.add(newMainPanel, constraints);
    // The panel may already be on screen, so the new layout has to be recomputed and drawn
    // explicitly.
    this.validate();
    this.repaint();
  }

  /**
   * Sets the main panel filling its cell.
   */
  public void setMainPanelF(JPanel newMainPanel) {
    this.setMainPanel(newMainPanel, TableLayoutHelper.fill(2, 1));
  }

  /**
   * Sets the main panel left aligned in its cell.
   */
  public void setMainPanelL(JPanel newMainPanel) {
    this.setMainPanel(newMainPanel, TableLayoutHelper.left(2, 1));
  }
}
