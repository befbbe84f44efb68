package ida.base.config;

import java.io.File;
import java.util.prefs.Preferences;

import org.apache.log4j.Logger;

/**
 * The folders IDA works with: the execution (installation) directory, the user config folder
 * ${APPDATA}/IDA/config and the local app data folder ${LOCALAPPDATA}/IDA (backups, logs, lock),
 * and the preferences node where installations register themselves.
 */
public final class PathResolver {

	private static final Logger log = Logger.getLogger(PathResolver.class);

	private static File executionDirectory;
	private static File configDir;
	private static File appDataLocalDir;
	private static Preferences idaPrefs;

	private PathResolver() {
	}

	/** Records the installation folder; the folders below do not depend on it. */
	public static synchronized void setExecutionDirectory(File dir) {
		executionDirectory = dir;
	}

	/**
	 * Resolves the folders; unless searchOnly, the local app data folder is created when missing.
	 */
	public static synchronized void initDirs(boolean searchOnly) {
		PathVariableResolver resolver = PathVariableResolver.getInstance();
		configDir = new File(resolver.resolve("${APPDATA}/IDA/config"));
		appDataLocalDir = new File(resolver.resolve("${LOCALAPPDATA}/IDA"));
		if (!searchOnly && !appDataLocalDir.isDirectory() && !appDataLocalDir.mkdirs()) {
			log.warn("Cannot create folder '" + appDataLocalDir.getAbsolutePath() + "'");
		}
	}

	/** The user config folder (it may not exist yet); resolved on first use. */
	public static synchronized File getConfigDir() {
		if (configDir == null) {
			initDirs(true);
		}
		return configDir;
	}

	/** The local app data folder (it may not exist yet); resolved on first use. */
	public static synchronized File getAppDataLocalDir() {
		if (appDataLocalDir == null) {
			initDirs(true);
		}
		return appDataLocalDir;
	}

	/** The IDA preferences node; null until initRegNode succeeded. */
	public static synchronized Preferences getIdaPrefs() {
		return idaPrefs;
	}

	public static synchronized void initRegNode() {
		try {
			idaPrefs = Preferences.userRoot().node("IDA");
		} catch (RuntimeException e) {
			log.error("Cannot access the IDA preferences", e);
		}
	}

	/** Drops the resolved folders, so that the next use resolves them again. */
	public static synchronized void prepareReinit() {
		configDir = null;
		appDataLocalDir = null;
	}
}
