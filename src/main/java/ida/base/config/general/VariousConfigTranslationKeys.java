package ida.base.config.general;

import tf.base.Trans;

/**
 * Texts of the general settings: the group's name.
 */
public final class VariousConfigTranslationKeys {

	public static final Trans VARIOUS_GROUP = new Trans("VARIOUS_GROUP", "Allgemein");
}
