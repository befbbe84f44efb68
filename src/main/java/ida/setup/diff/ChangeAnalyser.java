/*
 * Builds comparisons between an installed release and the files shipped with a new setup, then
 * merges their results into one list of file changes. getDirectories creates the comparisons once:
 * standard configs with the user's config edits nested inside, libs, the JRE when present, and the
 * application base folder. analyseChanges needs those fields, so it calls getDirectories first. It
 * then analyses, links user-owned config copies, marks ignorable conflicts, initialises update
 * operations, applies the Firebird fix and groups the results.
 */
package ida.setup.diff;

import ida.base.config.BaselineService;
import ida.setup.SetupResourcePaths;
import ida.setup.SetupTargetPaths;
import ida.setup.diff.fix.FirebirdFix;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.log4j.Logger;

public class ChangeAnalyser {
	private final static Logger log = Logger.getLogger(ChangeAnalyser.class);
	public static final String CONFIGS = "configs";
	public static final String LIBS = "libs";
	public static final String JRE = "jre";
	public static final String BASE = "base";
	private final SetupTargetPaths targetPaths;
	private final SetupResourcePaths resourcePaths;
	private final boolean jdkRequired;
	private final boolean withConfig;
	private DirectoryCompare userConfigChanges;
	private DirectoryCompare stdConfigDirectories;
	private DirectoryCompare libDirectories;
	private DirectoryCompare jreChanges;
	private DirectoryCompare baseChanges;
	/**
	 * Cached comparison list; stays null until the first getDirectories call sets it and the
	 * fields above.
	 */
	private List<DirectoryCompare> directories;

	/**
	 * lazily initializes the field "directories" and returns the list of directory comparisons.
	 * 
	 * @return a list of directory comparisons
	 */
	public List<DirectoryCompare> getDirectories() {
		if (directories == null) {
			// Each pattern must match a whole file or folder name, so ureg.* skips any name
			// starting with ureg and .*\.log skips every log file.
			Set<String> configExcludes = Set.of("appState\\.xml", "ureg.*", ".*\\.ps\\.xml", "filePaths.properties", ".*\\.log");
			File targetConfigs = targetPaths.getConfigFolder();
			// User edits come from comparing the old release's standard configs with the installed
			// config folder; this is skipped when that folder is absent.
			userConfigChanges = (targetConfigs != null && targetConfigs.exists())
			        ? new DirectoryCompare(targetPaths.getOldReleaseStandardConfigDir(), targetConfigs, null, configExcludes)
			        : null;
			stdConfigDirectories = new DirectoryCompare(targetPaths.getOldReleaseStandardConfigDir(), resourcePaths.getNewStandardConfigDir(),
			        userConfigChanges, configExcludes);
			libDirectories = new DirectoryCompare(targetPaths.getLibFolder(), resourcePaths.getLibDir());
			File jreFolder = resourcePaths.getJreFolder();
			// A missing JRE folder is fatal only when a JDK is required; otherwise jreChanges
			// stays null and drops out of the list.
			if (!jreFolder.exists()) {
				String msg = "no jre/jdk found under " + jreFolder.getAbsolutePath() + "; forgot to run createCustomJRE.bat?";
				if (jdkRequired) {
					throw new IllegalStateException(msg);
				} else {
					log.warn(msg);
				}
			} else {
				jreChanges = new DirectoryCompare(targetPaths.getJreFolder(), jreFolder);
			}
			Set<String> baseExcludes = Set.of("idaResources.txt", BaselineService.getBaselineFileName(".*"), "config.*",
			        "ida_documentation.*", "jre.*", "jdk.*", "plugins", "temp", "initialImport", "customer_specific", "lib", "Uninstaller",
			        "images", "IDAUpdater.*", "violin.icns", "createCustomJ.*");
			baseChanges = new DirectoryCompare(targetPaths.getAppFolder(), resourcePaths.getBaseResourceDir(), null, baseExcludes);
			// userConfigChanges is not listed, because stdConfigDirectories analyses it itself.
			directories = Stream.of(stdConfigDirectories, libDirectories, jreChanges, baseChanges).filter(Objects::nonNull).collect(Collectors.toList());
		}
		return directories;
	}

	/**
	 * Liest alle Verzeichnisvergleiche, analysiert sie und gibt eine Liste von FileChanges zurück
	 *
	 * @return eine Liste mit FileChanges
	 */
	public List<FileChange> analyseChanges() {
		List<DirectoryCompare> directories = getDirectories();
		directories.forEach(DirectoryCompare::analyseChanges);
		// Each change that has no user change gets the installed copy of its file looked up, so it
		// can be compared with the user's version.
		if (stdConfigDirectories != null && stdConfigDirectories.getUserDirectoryCompare() != null) {
			for (FileChange fc : stdConfigDirectories.getChanges()) {
				if (fc.getUserChange() != null) {
					continue;
				}
				findOwnFile(fc);
			}
		}
		// mark conflicts which can be ignored
		if (stdConfigDirectories.getAllOldFiles() != null) {
			new SpecialConflictService().markIgnoredConflicts(stdConfigDirectories.getChanges());
		}

		directories.forEach(DirectoryCompare::initUpdateOperations);
		// fixen
		new FirebirdFix().fix(stdConfigDirectories);

		// alle angepassten FileChanges in eine Liste zusammenführen
		List<FileChange> all = new ArrayList<>(stdConfigDirectories.groupChanges());
		all.addAll(libDirectories.groupChanges());
		all.addAll(baseChanges.groupChanges());
		// All JRE file changes become children of one item that is marked as changed old-to-new
		// and unchanged against own files, so the JRE shows up as a single entry.
		if (jreChanges != null && !jreChanges.getChanges().isEmpty()) {
			FileChange jreChangeSingleItem = new FileChange();
			jreChangeSingleItem.getChildList().addAll(jreChanges.getChanges());
			jreChangeSingleItem.setDescription("Java Runtime Environment");
			jreChangeSingleItem.initUpdateOperations();
			jreChangeSingleItem.setChangeOldToNew(ChangeType.CONTENT);
			jreChangeSingleItem.setChangeNewToOwn(ChangeType.NONE);
			all.add(jreChangeSingleItem);
		}

		return all;
	}

	/**
	 * The relative path is taken by stripping the base dir from the old file, or from the new file
	 * for additions. Example: base C:\old\configs\ and file C:\old\configs\a\b.xml give a\b.xml
	 * under the config folder. If no file exists there, a name-only search of the whole tree is
	 * used.
	 */
	private void findOwnFile(FileChange fc) {
		File cf = targetPaths.getConfigFolder();
		if (!cf.exists()) {
			return;
		}
		String baseDir = fc.getBaseOldDir();
		File oldFile = fc.getOldFile();
		if (oldFile == null) {
			baseDir = fc.getBaseNewDir();
			oldFile = fc.getNewFile();
		}
		if (oldFile == null) {
			return;
		}

		File ownFile = new File(cf, oldFile.getAbsolutePath().substring(baseDir.length()));
		if (ownFile.exists()) {
			fc.setOwnFile(ownFile);
		} else {
			File f = findFile(cf, oldFile.getName());
			if (f != null) {
				fc.setOwnFile(f);
			}
		}
	}

	/**
	 * Depth-first search that returns the first regular file with exactly this name. listFiles
	 * order is not fixed, so with duplicate names the match may vary.
	 */
	private File findFile(File cf, String name) {
		if (cf.isDirectory()) {
			File[] files = cf.listFiles();
			if (files != null) {
				for (File c : files) {
					File f = findFile(c, name);
					if (f != null) {
						return f;
					}
				}
			}
		} else if (cf.getName().equals(name)) {
			return cf;
		}
		return null;
	}

	public ChangeAnalyser(SetupTargetPaths targetPaths, SetupResourcePaths resourcePaths, boolean jdkRequired, boolean withConfig) {
		this.targetPaths = targetPaths;
		this.resourcePaths = resourcePaths;
		this.jdkRequired = jdkRequired;
		this.withConfig = withConfig;
	}

	public SetupTargetPaths getTargetPaths() {
		return targetPaths;
	}

	public SetupResourcePaths getResourcePaths() {
		return resourcePaths;
	}

	public boolean isJdkRequired() {
		return jdkRequired;
	}

	public boolean isWithConfig() {
		return withConfig;
	}

	public DirectoryCompare getUserConfigChanges() {
		return userConfigChanges;
	}

	public DirectoryCompare getStdConfigDirectories() {
		return stdConfigDirectories;
	}

	public DirectoryCompare getLibDirectories() {
		return libDirectories;
	}

	public DirectoryCompare getJreChanges() {
		return jreChanges;
	}

	public DirectoryCompare getBaseChanges() {
		return baseChanges;
	}
}
