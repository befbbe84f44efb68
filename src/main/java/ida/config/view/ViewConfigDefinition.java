/*
 * Holds the single definition of view.properties, built from the shared keys of VCKeys that
 * ViewConfig.get reads.
 */
package ida.config.view;

import ida.properties.AbstractPropertyGroupDefinition;

/**
 * The definition of view.properties.
 */
public class ViewConfigDefinition extends AbstractPropertyGroupDefinition {

	private static final ViewConfigDefinition INSTANCE = new ViewConfigDefinition();

	private ViewConfigDefinition() {
		// A blank GENERAL_FONT parses to null, so its loaded value is null rather than a font.
		super("view.properties", VCKeys.GENERAL_FONT, VCKeys.LOOK_AND_FEEL, VCKeys.SHOW_TOOLTIPS, VCKeys.TABLE_ROW_HEIGHT);
	}

	public static ViewConfigDefinition getInstance() {
		return INSTANCE;
	}
}
