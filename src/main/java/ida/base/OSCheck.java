package ida.base;

/**
 * The operating system the program runs on, as a type to switch on.
 */
public final class OSCheck {

	public enum OSType {
		Windows, MacOS, Linux, Other
	}

	private OSCheck() {
	}

	public static OSType getOperatingSystemType() {
		if (Env.isWindows()) {
			return OSType.Windows;
		} else if (Env.isMac()) {
			return OSType.MacOS;
		} else if (Env.isLinux()) {
			return OSType.Linux;
		}
		return OSType.Other;
	}
}
