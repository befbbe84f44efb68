package ida.config.general;

import ida.properties.PropertyGroupDefinition;
import ida.properties.PropertyKey;

/**
 * The general settings (general.properties) as loaded by PropertyKeyVerification.
 */
public class VariousConfig {

	private static final VariousConfig INSTANCE = new VariousConfig();

	public static VariousConfig getInstance() {
		return INSTANCE;
	}

	public PropertyGroupDefinition getDefinition() {
		return VariousConfigDefinition.getInstance();
	}

	/** The loaded value of the key, else its default value. */
	public static Object get(PropertyKey key) {
		return INSTANCE.getDefinition().getValue(key);
	}
}
