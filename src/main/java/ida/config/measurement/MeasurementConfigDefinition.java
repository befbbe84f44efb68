/*
 * Holds the single definition of measurement.properties with three keys, checked against that file
 * by PropertyKeyVerification.
 */
package ida.config.measurement;

import ida.properties.AbstractPropertyGroupDefinition;
import ida.properties.PropertyKey;

/**
 * The definition of measurement.properties.
 */
public class MeasurementConfigDefinition extends AbstractPropertyGroupDefinition {

	private static final MeasurementConfigDefinition INSTANCE = new MeasurementConfigDefinition();

	private MeasurementConfigDefinition() {
		// All defaults are null, so a written default file lists ARCHING_STEPS, DECIMAL_PLACES and
		// LENGTH_UNIT, sorted by key, with empty values.
		super("measurement.properties",
				new PropertyKey("LENGTH_UNIT", null), new PropertyKey("DECIMAL_PLACES", null), new PropertyKey("ARCHING_STEPS", null));
	}

	public static MeasurementConfigDefinition getInstance() {
		return INSTANCE;
	}
}
