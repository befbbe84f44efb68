package ida.gui.laf;

import ida.core.ConfigFolderInfo;

import java.awt.Window;
import java.util.Arrays;
import java.util.Optional;

import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UIManager.LookAndFeelInfo;
import javax.swing.UnsupportedLookAndFeelException;

import org.apache.log4j.Logger;

/**
 * Switches the Swing look and feel to an installed one, chosen by name.
 */
public class LookAndFeelService {
	private static final Logger log = Logger.getLogger(LookAndFeelService.class);

	/**
	 * Sets the installed look and feel named so (ignoring case) and updates the open windows;
	 * an unknown or unsupported name keeps the current one. The setup has no themes, so the
	 * config folder is only logged.
	 */
	public static void updateLookAndFeel(String name, ConfigFolderInfo configFolderInfo) {
		log.info("look and feel '" + name + "' requested, config folder "
				+ (configFolderInfo == null ? null : configFolderInfo.getConfigDir()));
		Optional<LookAndFeelInfo> info = Arrays.stream(UIManager.getInstalledLookAndFeels())
				.filter(i -> i.getName().equalsIgnoreCase(name)).findFirst();
		if (info.isEmpty()) {
			log.warn("look and feel '" + name + "' is not installed, keeping " + UIManager.getLookAndFeel().getName());
			return;
		}
		try {
			UIManager.setLookAndFeel(info.get().getClassName());
		} catch (ReflectiveOperationException | UnsupportedLookAndFeelException e) {
			log.warn("look and feel '" + name + "' cannot be set, keeping " + UIManager.getLookAndFeel().getName(), e);
			return;
		}
		Window[] windows = Window.getWindows();
		if (windows.length > 0) {
			SwingUtilities.invokeLater(() -> Arrays.stream(windows).forEach(SwingUtilities::updateComponentTreeUI));
		}
	}
}
