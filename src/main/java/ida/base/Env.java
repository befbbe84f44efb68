package ida.base;

import java.util.Locale;

/**
 * Facts about the running environment: the test flag and the operating system, read from the
 * system property "os.name" on every call.
 */
public final class Env {

	public static boolean TEST_RUN = false;

	private Env() {
	}

	public static boolean isWindows() {
		return osName().startsWith("windows");
	}

	public static boolean isMac() {
		return osName().startsWith("mac");
	}

	public static boolean isLinux() {
		return osName().startsWith("linux");
	}

	private static String osName() {
		return System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
	}
}
