package ida.core;

import ida.base.config.PathResolver;

import java.io.File;

/**
 * A config folder (the user's or a release's standard configs) and the folders inside it.
 */
public class ConfigFolderInfo {

	private static volatile ConfigFolderInfo mainConfigFolderInfo;

	private final File configDir;

	public ConfigFolderInfo(File configDir) {
		this.configDir = configDir;
	}

	public File getConfigDir() {
		return configDir;
	}

	public File getLanguageResourceDirectory() {
		return new File(configDir, "languageResources");
	}

	/**
	 * The folder the configs are read from; while none was set, the user config folder of
	 * PathResolver as it is at this call.
	 */
	public static ConfigFolderInfo getMainConfigFolderInfo() {
		ConfigFolderInfo info = mainConfigFolderInfo;
		return info != null ? info : new ConfigFolderInfo(PathResolver.getConfigDir());
	}

	public static void setMainConfigFolderInfo(ConfigFolderInfo info) {
		mainConfigFolderInfo = info;
	}
}
