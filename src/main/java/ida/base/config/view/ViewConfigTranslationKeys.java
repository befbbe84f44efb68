package ida.base.config.view;

import tf.base.Trans;

/**
 * Texts of the view settings: the group's name.
 */
public final class ViewConfigTranslationKeys {

	public static final Trans VIEW_GROUP = new Trans("VIEW_GROUP", "Ansicht");
}
