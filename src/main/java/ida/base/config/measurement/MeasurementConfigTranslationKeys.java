package ida.base.config.measurement;

import tf.base.Trans;

/**
 * Texts of the arching measurement settings: the group's name.
 */
public final class MeasurementConfigTranslationKeys {

	public static final Trans ARCHING_MEASUREMENT_GROUP = new Trans("ARCHING_MEASUREMENT_GROUP", "Wölbungsmessung");
}
