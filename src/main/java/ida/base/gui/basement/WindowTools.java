package ida.base.gui.basement;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.Toolkit;
import java.awt.Window;

import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * Helpers for the application's windows: the main window, the window of a component, showing a
 * component in a window of its own, and centring.
 */
public final class WindowTools {

	/** The application's main window (the load frame, then the setup window); may be null. */
	public static Window appWindow;

	private WindowTools() {
	}

	/** The window that holds the component, else the application window. */
	public static Window getWindowOf(Component c) {
		if (c instanceof Window) {
			return (Window) c;
		}
		Window w = c != null ? SwingUtilities.getWindowAncestor(c) : null;
		return w != null ? w : appWindow;
	}

	/** The window that has the focus, else the application window. */
	public static Window getActiveWindow() {
		Window w = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
		return w != null ? w : appWindow;
	}

	/** Places the window in the middle of the screen. */
	public static void centerWindow(Window w) {
		w.setLocationRelativeTo(null);
	}

	/**
	 * Shows the component scrollable in a non-modal window of the given height, as wide as the
	 * component wants (at most the screen), centred on the parent.
	 */
	public static void showWindow(Window parent, String title, Component content, int height) {
		JDialog dialog = new JDialog(parent, title, Dialog.ModalityType.MODELESS);
		dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		JScrollPane scroll = new JScrollPane(content);
		dialog.getContentPane().add(scroll);
		dialog.pack();
		Insets di = dialog.getInsets();
		Insets si = scroll.getInsets();
		int width = content.getPreferredSize().width + scroll.getVerticalScrollBar().getPreferredSize().width
				+ si.left + si.right + di.left + di.right;
		Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
		dialog.setSize(Math.min(width, screen.width), Math.min(height, screen.height));
		dialog.setLocationRelativeTo(parent);
		dialog.setVisible(true);
	}
}
