package ida.core;

import java.util.Collections;

import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.plaf.FontUIResource;

/**
 * Application-wide Swing settings.
 */
public class ApplicationServices {

	/**
	 * Replaces every font of the UI defaults by the given one.
	 */
	public static void setUIFont(FontUIResource font) {
		UIDefaults defaults = UIManager.getDefaults();
		for (Object key : Collections.list(defaults.keys())) {
			if (defaults.get(key) instanceof FontUIResource) {
				UIManager.put(key, font);
			}
		}
	}
}
