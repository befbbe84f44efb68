/*
 * Holds the single definition of print.properties and its three keys, shared through getInstance.
 */
package ida.config.print;

import ida.properties.AbstractPropertyGroupDefinition;
import ida.properties.PropertyKey;

/**
 * The definition of print.properties.
 */
public class PrintConfigDefinition extends AbstractPropertyGroupDefinition {

	private static final PrintConfigDefinition INSTANCE = new PrintConfigDefinition();

	private PrintConfigDefinition() {
		// Any other key found in print.properties is logged as unknown and skipped.
		super("print.properties",
				new PropertyKey("PAPER_SIZE", null), new PropertyKey("PRINT_LOGO", null), new PropertyKey("MARGIN_MM", null));
	}

	public static PrintConfigDefinition getInstance() {
		return INSTANCE;
	}
}
