/*
 * Determines and caches the version strings compared during setup: the new release from the setup
 * resources, the installed release from the app folder's config, the user config's version and the
 * version of the old release's standard configs. Each value is computed on first request from
 * folders held by SetupTargetPaths and SetupResourcePaths, and it is kept until clearVersions.
 */
package ida.setup;

import ida.base.IDASimpleDateFormat;
import ida.base.ReleaseInfos;

import java.io.File;

public class VersionExtractor {
    private String newReleaseVersion = null;
    private String currentReleaseVersion = null;
    private String currentConfigVersion = null;
    private String configBaselineVersion = null;

    private final SetupTargetPaths setupTargetPaths;
    private final SetupResourcePaths setupResourcePaths;


    /**
     * Prefers version.info in the new standard config dir, which needs non-null resource paths.
     * When that yields null, the version is formatted from the translated pattern with the
     * built-in version 1.5.4 and the formatted release date.
     */
    public String getNewReleaseVersion() {
        if(newReleaseVersion == null) {
            File versionInfoFile = new File(setupResourcePaths.getNewStandardConfigDir(), "version.info");
            newReleaseVersion = ReleaseInfos.getVersionFromVersionInfoFile(versionInfoFile, false);
            if(newReleaseVersion == null) {
                // compose it from the release infos and the built-in version
                String date = IDASimpleDateFormat.getStdDateFormatter().format(ReleaseInfos.RELEASE_DATE);
                newReleaseVersion = String.format(ReleaseInfos.SOFTWARE_VERSION.getTranslation(), "1.5.4", date);
            }
        }
        return newReleaseVersion;

    }



    /**
     * A config-only update compares against the user config version, and every other operation
     * compares against the installed release.
     */
    public String getOldVersion(boolean shortFormat) {
        String version = IdaSetup.getInstance().getSetupOperation() == SetupOperation.CONFIG_UPDATE
                ? getCurrentConfigVersion()
                : getCurrentReleaseVersion();
        return shortFormat ? ReleaseInfos.shortFormat(version) : version;
    }

    public String getConfigBaselineVersion() {
        if(configBaselineVersion == null) {
            configBaselineVersion = ReleaseInfos.getVersion(setupTargetPaths.getOldReleaseStandardConfigDir(), false);
        }
        return configBaselineVersion;
    }

    public String getCurrentConfigVersion() {
        if(currentConfigVersion == null) {
            currentConfigVersion = ReleaseInfos.getVersion(setupTargetPaths.getConfigFolder(), false);
        }
        return currentConfigVersion;
    }

    /**
     * Reads the app folder's own config directory, not the user config folder.
     */
    public String getCurrentReleaseVersion() {
        if(currentReleaseVersion == null) {
            File configFolder = new File(setupTargetPaths.getAppFolder(), "config");
            currentReleaseVersion = ReleaseInfos.getVersion(configFolder, false);
        }
        return currentReleaseVersion;
    }

    /**
     * Needed after the target or resource folders change; a getter whose lookup yielded null
     * already recomputes on every call.
     */
    public void clearVersions() {
        newReleaseVersion = null;
        currentReleaseVersion = null;
        currentConfigVersion = null;
        configBaselineVersion = null;
    }

    public String getNewVersionShort() {
        return ReleaseInfos.shortFormat(getNewReleaseVersion());
    }

    public VersionExtractor(SetupTargetPaths setupTargetPaths, SetupResourcePaths setupResourcePaths) {
        this.setupTargetPaths = setupTargetPaths;
        this.setupResourcePaths = setupResourcePaths;
    }
}
