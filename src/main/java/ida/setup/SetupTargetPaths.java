/*
 * Locates and records the folders that an update of an existing IDA installation works on: the
 * application folder, its user config folder, the bundled JRE folder and two standard-config
 * directories used as comparison bases. The application folder comes from an argument, a per-OS
 * search of well-known parent folders, installation paths stored in preferences, or a folder
 * chooser. Every candidate is checked by the OS-specific isIDADir test. initFromAppFolder must run
 * before the instance getters, because it sets appFolder, configFolder and jreFolder and resets
 * the two lazily computed config directories. getUpdateFolders then gathers these folders under
 * fixed labels.
 */
package ida.setup;

import ida.base.Env;
import ida.base.FileOperations;
import ida.base.OSCheck;
import ida.base.config.BaselineService;
import ida.base.config.PathResolver;
import ida.base.gui.basement.UMH;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;
import java.util.stream.Collectors;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileSystemView;

import org.apache.log4j.Logger;

import tf.base.Trans;

public class SetupTargetPaths {
    private static final Logger log = Logger.getLogger(SetupTargetPaths.class);
    private static final Trans NO_IDA_DIR = new Trans("NO_IDA_DIR", "%s ist kein IDA-Verzeichnis");
    private static final Trans NO_IDA_DIR_AND_NO_INSTALLATION_DIR = new Trans("NO_IDA_DIR_AND_NO_INSTALLATION_DIR",
            "%s ist kein IDA-Verzeichnis, existiert bereits und enthält Dateien.");

    public static final Trans NO_IDA_DIR_FOUND = new Trans("NO_IDA_DIR_FOUND", "Es wurde keine Installation von IDA in bekannten Verzeichnissen gefunden. " +
            "Bitte geben Sie den Pfad der Installation an, die sie updaten möchten.");
    private static final String MAC_LIB_FOLDER = "/Contents/Resources/Java/";
    private static final String IDA_BASE_FILE = "config/general.properties";

    private File appFolder = null; // z. B. "C:\MyPrograms\IDA"
    /**
     * Config folder to update: the setup argument if it names an existing path, else the folder
     * PathResolver reports, which may be null or missing.
     */
    private File configFolder = null;
    private File jreFolder;
    /**
     * Derived lazily from appFolder and reset to null whenever the app folder changes, so it is
     * computed again for the new folder.
     */
    private File installationStandardConfigs = null;
    /**
     * Resolved lazily, possibly as a temporary unpacked copy of a baseline archive; reset in
     * initFromAppFolder.
     */
    private File oldReleaseStandardConfigDir = null;

    /**
     * Uses the given path if it exists, otherwise a full search without exclusions, and returns
     * null when nothing is found. A found folder that fails isIDADir shows an error and
     * System.exit(0) stops the process, so callers receive either a verified folder or null. The
     * appFolder field is not set here; initFromAppFolder does that.
     */
    public File initAppFolder(String appFolderStr) {
        log.info("initAppFolder. Arg appFolderStr=" + appFolderStr);
        // Drops a standard config dir cached from a previous app folder.
        clearInstallationStdConfigs();

        File appFolder = appFolderStr != null ? new File(appFolderStr) : null;
        if (appFolder == null || !appFolder.exists()) {
            appFolder = findAppFolder(null);
        }
        if (appFolder == null) {
            log.warn("Unknown application folder, abort update");
            return null;
        }
        log.info("Found application folder under: " + appFolder.getAbsolutePath());

        if (!isIDADir(appFolder)) {
            log.error(NO_IDA_DIR.getTranslationLog(appFolder.getAbsolutePath()));
            UMH.error(NO_IDA_DIR.getTranslation(appFolder.getAbsolutePath()));
            System.exit(0);
        }
        return appFolder;
    }


    public void clearInstallationStdConfigs() {
        installationStandardConfigs = null;
    }

    /**
     * Chooses the folder for an installation: the predefined path, otherwise an IDA child of the
     * program folder. For example, on Windows with a non-writable C:\Program Files, the parent
     * becomes C:\MyPrograms and the result is C:\MyPrograms\IDA. The paths are then initialised
     * with searchOnly set to true.
     */
    public File initStandardInstallationFolder(String predefined) {
        File appFolder;
        if(predefined != null) {
            appFolder = new File(predefined);
        } else {
            String programFiles = System.getenv("programfiles");
            File parent = null;
            if (programFiles != null) {
                parent = new File(programFiles);
            }
            // If the variable is unset or names no existing folder, macOS falls back to
            // /Applications and Linux to /opt; any other system keeps null and reaches the
            // exception below.
            if (parent == null || !parent.exists()) {
                // it is OS specific where to search for the application folder
                if (Env.isMac()) {
                    parent = new File("/Applications");
                } else if (Env.isLinux()) {
                    parent = new File("/opt");
                }
            }
            if (parent == null || !parent.exists()) {
                throw new IllegalStateException("Cannot determine Program/Applications folder");
            }
            // Only on Windows is a non-writable parent replaced; on other systems an unwritable
            // parent is kept.
            if (!FileOperations.canWrite(parent) && Env.isWindows()) {
                parent = new File("C:\\MyPrograms");
            }
            appFolder = new File(parent, "IDA");
        }
        initFromAppFolder(appFolder, true);
        return appFolder;
    }

    /**
     * Makes appFolder the update target and derives the dependent folders. PathResolver must be
     * pointed at the app folder and initialised before getConfigDir can serve as the config folder
     * fallback.
     */
    public void initFromAppFolder(File appFolder, boolean searchOnly) {
        installationStandardConfigs = null;
        oldReleaseStandardConfigDir = null;
        this.appFolder = appFolder;
        log.info("Update to Installation: " + appFolder.getAbsolutePath());

        PathResolver.setExecutionDirectory(appFolder);
        PathResolver.initDirs(searchOnly);

        // An explicit config folder argument wins only if it exists.
        String configFolderStr = SetupArguments.getInstance().getArgument(SetupArguments.ARG_IDA_FOLDER_CONFIG);
        configFolder = configFolderStr != null ? new File(configFolderStr) : null;
        if (configFolder == null || !configFolder.exists()) {
            configFolder = PathResolver.getConfigDir();
        }

        if(configFolder != null && configFolder.exists()) {
            log.info("Configs to update:" + configFolder.getAbsolutePath());
        } else {
            log.info("no configs to update");
        }

        // JreFolder
        jreFolder = new File(appFolder, "jdk11");
    }


    /**
     * Searches for an installation, skipping any folder in excludes (null means none). On Windows
     * it scans C:/MyPrograms, %ProgramFiles% and a subfolder of it for a directory named IDA*; on
     * macOS it tries /Applications/IDA.app. Only if that candidate fails isIDADir are the stored
     * installation paths tried, and the first non-excluded one that passes is returned, else null.
     */
    public static File findAppFolder(Set<File> excludes) {
        File potentialIDADir = null;
        if(OSCheck.getOperatingSystemType() == OSCheck.OSType.Windows) {
            String programFiles = System.getenv("ProgramFiles");
            // Order matters: the first parent holding a non-excluded match ends the scan.
            String[] searchIn = new String[] {
                    "C:/MyPrograms",
                    programFiles, // C:\Program Files
                    programFiles + "\\Firma" + File.separator // C:\Program Files\"Firma"
            };
            for(String begin : searchIn) {
                potentialIDADir = searchIDAChildDir(begin);
                // The first hit that is not excluded ends the loop; an excluded one is dropped.
                if(potentialIDADir != null && (excludes == null || !excludes.contains(potentialIDADir))) {
                    break;
                }
                potentialIDADir = null;
            }
            if(potentialIDADir == null) {
                log.info("IDA not found in regular folders (" + Arrays.toString(searchIn) + ")");
            }
        } else if(Env.isMac()) {
            potentialIDADir = new File("/Applications/IDA.app");
        }
        // The check happens only here, so a name-matching folder without the installation files
        // sends the search to the stored paths rather than to the next parent folder.
        if(SetupTargetPaths.isIDADir(potentialIDADir)) {
            return potentialIDADir;
        }
        List<File> registeredInstallations = searchIdaInRegistry();
        log.info("IDA in registry:" + registeredInstallations
                .stream()
                .map(File::getAbsolutePath)
                .collect(Collectors.joining(",")));
        Optional<File> idaDir = registeredInstallations.stream()
                .filter(file -> excludes == null || !excludes.contains(file))
                .filter(SetupTargetPaths::isIDADir)
                .findAny();
        if(idaDir.isPresent()) {
            log.info("Found IDA via registry: " + idaDir.get().getAbsolutePath());
            return idaDir.get();
        } else {
            return null;
        }
    }

    /**
     * Reads installation paths from the preferences node PathResolver provides, initialising the
     * node on first use. It collects every key ending in _exeDir whose value names an existing
     * directory; for example, a key A_exeDir with value /opt/IDA yields that folder. A missing
     * node or an access failure gives an empty list.
     */
    private static List<File> searchIdaInRegistry() {
        if (PathResolver.getIdaPrefs() == null) {
            PathResolver.initRegNode();
        }
        Preferences idaPrefs = PathResolver.getIdaPrefs();
        if(idaPrefs != null) {
            try {
                return Arrays.stream(idaPrefs.keys())
                        .filter(name -> name.endsWith("_exeDir"))
                        .map(name -> idaPrefs.get(name, null))
                        .filter(Objects::nonNull) // we must filter null, otherwise File::new will throw an exception
                        .map(File::new)
                        .filter(File::isDirectory)
                        .collect(Collectors.toList());
            } catch (BackingStoreException | RuntimeException e) {
                log.warn("Cannot access registry to evaluate ");
            }
        }
        return Collections.emptyList();
    }

    /**
     * Returns some subdirectory whose upper-cased name starts with IDA, such as Ida_2 or IDA. It
     * returns null if begin is missing, is not a directory, cannot be listed or has no such child.
     * With several matches, findAny does not define which one is returned.
     */
    private static File searchIDAChildDir(String begin) {
        File parent = new File(begin);
        if(!parent.exists() || !parent.isDirectory()) {
            return null;
        }
        File[] childFiles = parent.listFiles();
        if(childFiles != null) {
            return Arrays.stream(childFiles)
                    .filter(File::isDirectory)
                    .filter(c -> c.getName().toUpperCase().startsWith("IDA")) // IDA-Verzeichnis ggf. mit Suffix
                    .findAny()
                    .orElse(null);
        } else {
            return null;
        }
    }



    /**
     * Shows a directory chooser starting at init, or at %ProgramFiles% on Windows and the default
     * user directory elsewhere, and returns null unless the dialog is approved. With
     * requireIdaInstallation, a folder failing isIDADir causes a message and a new prompt. Without
     * it, only a non-empty non-IDA directory is rejected, so an empty or not yet existing folder
     * is accepted. Retries recurse and reuse the same start folder.
     */
    public static File askUserForAppDir(File init, boolean requireIdaInstallation) {
        JFileChooser jfc = new JFileChooser();
        jfc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        if(init == null) {
            if(OSCheck.getOperatingSystemType() == OSCheck.OSType.Windows) {
                init = new File(System.getenv("ProgramFiles"));
            } else {
                init = FileSystemView.getFileSystemView().getDefaultDirectory();
            }
        }
        jfc.setCurrentDirectory(init);
        int opt = jfc.showOpenDialog(null);
        if(opt != JFileChooser.APPROVE_OPTION) {
            return null;
        }
        File f = jfc.getSelectedFile();
        if(!isIDADir(f)) {
            if(requireIdaInstallation) {
                JOptionPane.showMessageDialog(null, NO_IDA_DIR.getTranslation(f.getAbsolutePath()));
                f = askUserForAppDir(init, true);
            } else {
                if(f.isDirectory() && f.listFiles().length > 0) {
                    JOptionPane.showMessageDialog(null, NO_IDA_DIR_AND_NO_INSTALLATION_DIR.getTranslation(f.getAbsolutePath()));
                    f = askUserForAppDir(init, false);
                }

            }
        }
        return f;
    }

    /**
     * Resolves lib under the app folder; for a folder named deploy without its own lib, the
     * parent's lib is used (for example, /x/deploy gives /x/lib). The returned folder need not
     * exist.
     */
    public File getLibFolder() {
        File app = getAppFolder();
        if(app == null) {
            return null;
        }
        File lib = new File( app.getAbsolutePath() + File.separator + "lib");
        if(!lib.exists() && app.getName().equals("deploy")) {
            lib = new File(app.getParent() + File.separator + "lib");
        }
        return lib;
    }

    /**
     * Requires the app folder to be set, since its path is read without a null check.
     */
    public File getSamplePhotoFolder() {
        File app = getAppFolder();
        return new File(app.getAbsolutePath() + File.separator + "IDA Sample Photos");
    }

    /**
     * On Windows, the IDA executable plus lib and config directories must all exist directly
     * inside the folder.
     */
    private static boolean isIDADirWindows(File f) {
        String begin = f.getAbsolutePath() + File.separator;
        if(!new File(begin, SetupResourcePaths.IDA_EXE).isFile()) { // auf Win: exe-Datei vorhanden?
            return false;
        }
        return new File(begin, "lib").isDirectory() && new File(begin, "config").isDirectory();
    }

    /**
     * Any folder containing config/general.properties is accepted; lib is not checked.
     */
    private static boolean isIDADirMac(File f) {
        // Verzeichnisstruktur unter MacOS:
        // /Resources /Resources/Java/lib
        // config/general.properties
        return new File(f, IDA_BASE_FILE).isFile();
    }

    /**
     * Linux needs both config/general.properties and a lib directory.
     */
    private static boolean isIDADirLinux(File f) {
        if(!new File(f, IDA_BASE_FILE).isFile()) {
            return false;
        }
        return new File(f, "lib").isDirectory();
    }

    /**
     * A folder named deploy is accepted without any content check on every OS; null or missing
     * folders and unknown systems are rejected.
     */
    public static boolean isIDADir(File f) {
        if(f != null && f.exists()) {
            if(f.getName().equals("deploy")) {
                return true;
            } else if(Env.isWindows()) { // check for each os
                return isIDADirWindows(f);
            } else if(Env.isMac()) {
                return isIDADirMac(f);
            } else if(Env.isLinux()) {
                return isIDADirLinux(f);
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    public boolean canWriteAppFolder() {
       return hasWriteAccess(getAppFolder());
    }

    /**
     * Tests write access by actually creating testRightsDir with an empty testRightsFileEmpty
     * inside it and removing both again. It returns true only if every step succeeds, ending with
     * the directory deleted. A leftover testRightsDir is deleted first; if it still holds files
     * that delete fails, and the result is false. A failing step returns false at once.
     */
    public static boolean hasWriteAccess(File folder) {
        // dry run: create directory

        // 1. check if target directory exists
        File newDir = new File(folder.getAbsolutePath() + File.separator + "testRightsDir");
        if(newDir.exists()) {
            if(!newDir.delete()) {
                return false;
            }
        }
        if(!newDir.mkdirs()) {
            //test folder cannot be created
            return false;
        }
        // try to create file and write to it
        File newFile = new File(newDir.getAbsolutePath() + File.separator +"testRightsFileEmpty");
        try {
            if (!newFile.createNewFile()) {
                //test file cannot be created
                return false;
            }
        } catch(IOException e) {
            log.error("cannot write in directory " + folder.getAbsolutePath(), e);
            return false;
        }
        // try to delete file and folder
        if(newFile.exists()) {
            if(!newFile.delete()) {
                //temp file can not be deleted
                return false;
            }
        }
        if(newDir.exists()) {
            return newDir.delete();
        } else {
            return false;
        }
    }

    /**
     * Computed on first call: Contents/config under the app folder on macOS, config elsewhere. It
     * stays null while no app folder is set and is not checked for existence.
     */
    public File getInstallationStandardConfigDir() {
        if(installationStandardConfigs == null && appFolder != null) {
            String af = appFolder.getAbsolutePath();
            if(OSCheck.getOperatingSystemType() == OSCheck.OSType.MacOS) {
                installationStandardConfigs = new File(af, "Contents/config");
            } else {
                installationStandardConfigs = new File(af, "config");
            }
        }
        return installationStandardConfigs;
    }

    /**
     * Cached after the first call. A baseline archive named after the short old version is looked
     * up first in the app folder, then in the config folder's parent, and is unpacked to a
     * temporary folder. Without either, the installation's standard config dir is used. The
     * temporary VersionExtractor has no resource paths, so only its target-based version lookups
     * apply here.
     */
    public File getOldReleaseStandardConfigDir() {
        if(oldReleaseStandardConfigDir == null) {
            // use baseline in app folder if a valid one exists
            // else use original version
            VersionExtractor versionExtractor = new VersionExtractor(this, null);
            String baseFileName = BaselineService.getBaselineFileName(versionExtractor.getOldVersion(true));
            File appBaseFile = new File(getAppFolder(), baseFileName);
            if(appBaseFile.exists()) {
                oldReleaseStandardConfigDir = BaselineService.unpackToTmp(appBaseFile);
            } else {
                // search baseline
                File appDataBaseFile = configFolder != null
                        ? new File(configFolder.getParentFile(), baseFileName)
                        : null;
                if(appDataBaseFile != null && appDataBaseFile.exists()) {
                    oldReleaseStandardConfigDir = BaselineService.unpackToTmp(appDataBaseFile);
                } else {
                    // fallback: if there is no baseline file
                    oldReleaseStandardConfigDir = getInstallationStandardConfigDir();
                }
            }
        }
        return oldReleaseStandardConfigDir;
    }

    /**
     * Lists the update folders with fixed labels in this order: user config, installation standard
     * config, old release standard config, app folder, JRE. Calling it resolves the lazy config
     * directories, which may unpack a baseline, and entries may hold null files.
     */
    public List<Pair<File, String>> getUpdateFolders() {
        List<Pair<File, String>> folders = new ArrayList<>(3);
        folders.add(new Pair<>(getConfigFolder(), "config"));
        folders.add(new Pair<>(getInstallationStandardConfigDir(), "installation_std_config"));
        folders.add(new Pair<>(getOldReleaseStandardConfigDir(), "old_release_std_config"));
        folders.add(new Pair<>(getAppFolder(), "IDA"));
        folders.add(new Pair<>(getJreFolder(), "jre"));
        return folders;
    }


    public File getAppFolder() {
        return appFolder;
    }

    public File getConfigFolder() {
        return configFolder;
    }

    public File getJreFolder() {
        return jreFolder;
    }

    /**
     * Returns the cached field without computing it, so it stays null until
     * getInstallationStandardConfigDir has run.
     */
    public File getInstallationStandardConfigs() {
        return installationStandardConfigs;
    }

    /**
     * Immutable pair; equals and hashCode are not overridden, so pairs compare by identity.
     */
    public static class Pair<L,R> {
        public final L l;
        public final R r;
        public Pair(L l, R r) {
            this.l = l;
            this.r = r;
        }

        @Override
        public String toString() {
            return "Pair [l=" + l +
                    ", r=" + r + "]";
        }
    }
}
