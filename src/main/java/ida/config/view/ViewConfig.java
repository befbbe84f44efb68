package ida.config.view;

import ida.properties.PropertyGroupDefinition;
import ida.properties.PropertyKey;

/**
 * The view settings (view.properties) as loaded by PropertyKeyVerification.
 */
public class ViewConfig {

	private static final ViewConfig INSTANCE = new ViewConfig();

	public static ViewConfig getInstance() {
		return INSTANCE;
	}

	public PropertyGroupDefinition getDefinition() {
		return ViewConfigDefinition.getInstance();
	}

	/** The loaded value of the key, else its default value. */
	public static Object get(PropertyKey key) {
		return INSTANCE.getDefinition().getValue(key);
	}
}
