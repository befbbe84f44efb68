package ida.base.gui.basement;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JOptionPane;

/**
 * A modal dialog that lets the user choose one of several options.
 */
public final class IDAOptionDialog {

	private IDAOptionDialog() {
	}

	/**
	 * Shows the message with one button per option, like JOptionPane.showOptionDialog.
	 *
	 * @param messageType a JOptionPane message type, e.g. JOptionPane.QUESTION_MESSAGE
	 * @return the index of the chosen option, -1 when the dialog was closed
	 */
	public static int showOptionDialog(Component parent, Object message, String title, int messageType, Icon icon,
			Object[] options, Object initial) {
		return JOptionPane.showOptionDialog(WindowTools.getWindowOf(parent), message, title,
				JOptionPane.DEFAULT_OPTION, messageType, icon, options, initial);
	}
}
