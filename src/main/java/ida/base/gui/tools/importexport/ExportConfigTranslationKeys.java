package ida.base.gui.tools.importexport;

import tf.base.Trans;

/**
 * Texts of the export settings: the group's name.
 */
public final class ExportConfigTranslationKeys {

	public static final Trans EXPORT_CONFIG_GROUP = new Trans("EXPORT_CONFIG_GROUP", "Export");
}
