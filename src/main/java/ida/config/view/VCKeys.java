package ida.config.view;

import ida.properties.PropertyKey;

import java.awt.Font;

/**
 * The keys of view.properties.
 */
public final class VCKeys {

	/** The font of the whole UI, written as Font.decode reads it (e.g. "Dialog-PLAIN-12"); empty: none. */
	public static final PropertyKey GENERAL_FONT = new PropertyKey("GENERAL_FONT",
			text -> text.isBlank() ? null : Font.decode(text.trim()), null);
	/** The name of an installed Swing look and feel. */
	public static final PropertyKey LOOK_AND_FEEL = new PropertyKey("LOOK_AND_FEEL", "Metal");
	public static final PropertyKey SHOW_TOOLTIPS = new PropertyKey("SHOW_TOOLTIPS", null);
	public static final PropertyKey TABLE_ROW_HEIGHT = new PropertyKey("TABLE_ROW_HEIGHT", null);
}
