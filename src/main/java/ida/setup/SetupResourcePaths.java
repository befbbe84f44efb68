package ida.setup;

import java.io.File;

import org.apache.log4j.Logger;

/**
 * Class on paths of the resource dir from the zip
 */
public class SetupResourcePaths {
    private static final Logger log = Logger.getLogger(SetupResourcePaths.class);

    /**
     * Name of the IDA main file without path
     */
    public static final String IDA_EXE = "IDA.exe";

    /**
     * Name of the config file relative starting from the install path.
     */
    public static final String IDA_SETTINGS_FILE = "config/general.properties";

    /**
     * directory with the resources and updates
     */
    private File baseResourceDir;
    /**
     * configuration folder under {@link #baseResourceDir}
     */
    private File configDir;
    /**
     * main jar files in this folder under {@link #baseResourceDir}
     */
    private File libDir;

    /**
     * Gets the base folder of the resource files. If set via {@link #setBaseResourceDir(File)}, only this value will be returned.
     * If not set, the base folder of the resources is searched in different ways:<br>
     * <ul>
     *<li>When an argument ARG_SETUP_RESOURCE_FOLDER was given, then uses this path as base directory</li>
     *<li>When no argument given, tries the current execution path, then IDA/deploy and ../IDA/deploy.</li>
     * </ul>
     * @return the Folder of the file resources to setup or update
     */
    public File getBaseResourceDir() {
        // Resolved once and cached. An argument path is taken without checking. Otherwise the
        // first match wins among the working dir, IDA/deploy and ../IDA/deploy, all relative to
        // the working dir. A match must contain config/general.properties.
        if (baseResourceDir == null) {
            String updateFolder = SetupArguments.getInstance().getArgument(SetupArguments.ARG_SETUP_RESOURCE_FOLDER);
            if (updateFolder == null) {
                // get the base directory by eval the current execution dir
                String base = new File("").getAbsolutePath() + File.separator;
                log.debug("try to find resources for IDA Update. Initial Path: " + base);
                for (File candidate : new File[] { new File(base), new File("IDA/deploy"), new File("../", "IDA/deploy") }) {
                    if (isResourceDir(candidate)) {
                        baseResourceDir = candidate;
                        break;
                    }
                }
            } else {
                baseResourceDir = new File(updateFolder);
            }
            if (baseResourceDir == null) {
                // No candidate matched, so callers never get null from this method.
                throw new RuntimeException("could not find resource dir");
            }
            log.info("Found resource baseDir=" + baseResourceDir.getAbsolutePath());
        }
        return baseResourceDir;
    }

    /**
     * @param f candidate directory
     * @return true if the directory exists and contains the base file
     */
    private boolean isResourceDir(File f) {
        log.debug("Checking resource dir: " + f.getAbsolutePath());
        return f.exists() && (new File(f, getBaseFileName())).exists();
    }

    /**
     * @return The relative path of the file identifying a resource directory
     */
    public static String getBaseFileName() {
        return IDA_SETTINGS_FILE;
    }

    /**
     * Cached after the first call. A later setBaseResourceDir does not change it.
     */
    public File getNewStandardConfigDir() {
        if (configDir == null) {
            configDir = getBasicResource("config");
        }
        return configDir;
    }

    public File getLibDir() {
        if (libDir == null) {
            libDir = getBasicResource("lib");
        }
        return libDir;
    }

    /**
     * Not cached, so it always follows the current base dir.
     */
    public File getJreFolder() {
        return getBasicResource("jdk11");
    }

    public File getBasicResource(String name) {
        File resDir = getBaseResourceDir();
        if (resDir == null) {
            return null;
        }
        return new File(resDir, name);
    }

    /**
     * Overrides the search. Passing null makes the next get search again.
     */
    public void setBaseResourceDir(File baseResourceDir) {
        this.baseResourceDir = baseResourceDir;
    }
}
