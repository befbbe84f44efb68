package ida.base.config.print;

import tf.base.Trans;

/**
 * Texts of the print settings: the group's name.
 */
public final class PrintConfigTranslationKeys {

	public static final Trans PRINT_GROUP = new Trans("PRINT_GROUP", "Drucken");
}
