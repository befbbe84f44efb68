/*
 * Holds the single definition of general.properties, built from the shared keys of VRCKeys that
 * VariousConfig.get reads.
 */
package ida.config.general;

import ida.properties.AbstractPropertyGroupDefinition;

/**
 * The definition of general.properties.
 */
public class VariousConfigDefinition extends AbstractPropertyGroupDefinition {

	private static final VariousConfigDefinition INSTANCE = new VariousConfigDefinition();

	private VariousConfigDefinition() {
		// LANGUAGE parses its text into a Locale, so "de_AT_x", which has three parts, is refused,
		// logged and replaced by its default.
		super("general.properties", VRCKeys.LANGUAGE, VRCKeys.DB_TYPE, VRCKeys.NEW_OBJECT_PREFIX,
				VRCKeys.AUTOSAVE_MINUTES, VRCKeys.CHECK_FOR_UPDATES);
	}

	public static VariousConfigDefinition getInstance() {
		return INSTANCE;
	}
}
