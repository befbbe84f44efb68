package ida.base;

/**
 * Switches set once at start-up that decide how the base classes behave in this run.
 */
public final class StaticContext {

	/** Whether the translations of the .tr files are read (the setup sets it just before reading them). */
	public static boolean READ_LANGUAGE_RESOURCES = false;

	/** Whether a missing standard property file is written with its defaults when a config is loaded. */
	public static boolean CREATE_STD_PROPERTY_FILES_WHEN_MISSING = true;

	private StaticContext() {
	}
}
