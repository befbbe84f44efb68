package ida.setup.update;

import ida.setup.IdaSetup;
import ida.setup.SetupTargetPaths;
import ida.setup.SetupTargetPaths.Pair;
import ida.setup.diff.FileChange;

import java.io.File;
import java.util.List;

/**
 * This class resolves the old file of a {@link FileChange} object to its target file in the IDA installation.
 */
public class FileChangeTargetResolver {

	/**
	 * Built on first use by getUpdateFolders and kept until clearFolders, so a later setup run
	 * starts again from the current setup paths.
	 */
	private static List<Pair<File, String>> folders;

	/**
	 * Get the new absolute path of the target file
	 *
	 * @param fileChange a certain file change operation
	 * @return the (new) target file in the IDA installation (might not exist currently).
	 * Returns null if the given FileChange does not address exactly one file (e.g. folders with content changes will return null)
	 */
	public static File getTargetFile(FileChange fileChange) {
		// "old -> new"-path
		if (fileChange.getChildList() != null) {
			// An entry with children stands for a folder, not a single file, so it has no single
			// target.
			return null;
		}
		File fileOldOrNew = fileChange.getFile();
		Pair<File, String> basePath = null;
		String restPath = null;
		// The first folder whose path is a prefix wins, so the list order decides the mapping.
		// restPath keeps its leading separator: folder "/a/lib" and file "/a/lib/x.jar" give
		// "/x.jar", which is then appended to the lib folder.
		for (Pair<File, String> folder : getUpdateFolders()) {
			String absolutePath = folder.l.getAbsolutePath();
            if (fileOldOrNew.getAbsolutePath().startsWith(absolutePath + File.separator)) {
				basePath = folder;
				restPath = fileOldOrNew.getAbsolutePath().substring(absolutePath.length());
				break;
			}
		}

		if (basePath != null) {
			File path = basePath.l;
			IdaSetup idaSetup = IdaSetup.getInstance();
			SetupTargetPaths setupTargetPaths = idaSetup.getSetupTargetPaths();
			// Any other label keeps the matched folder itself as the base, so the file maps onto
			// its own path.
			switch (basePath.r) {
			    case "config":
	                case "new_std_config":
	                case "installation_std_config":
	                case "old_release_std_config":
			        path = setupTargetPaths.getConfigFolder();
			        break;
			        
				case "IDA":
					path = setupTargetPaths.getAppFolder();
					break;

				case "lib":
					path = setupTargetPaths.getLibFolder();
					break;
			}
			return new File(path.getAbsolutePath() + restPath);
		}

		return null;
	}

	/**
	 * Collects mappings from the local "old" folder to the -Update Folders (using IdaSetup and various SetupResource paths).
	 * Do call {@link #clearFolders()} once the update is done to reinitialize in new setup run.
	 *
	 * @return .l=old folder, .r=update folder
	 */
	public static List<Pair<File, String>> getUpdateFolders() {
		// The target-side update folders come first and the resource dirs are appended after them,
		// so the resource dirs are only matched when no earlier folder is a prefix.
		if (folders == null) {
			IdaSetup idaSetup = IdaSetup.getInstance();
			folders = idaSetup.getSetupTargetPaths().getUpdateFolders();
			// mapping from "old"-<std-config> to "new"-<std-config>:
			folders.add(new Pair<>(idaSetup.getSetupResourcePaths().getNewStandardConfigDir(), "new_std_config"));
			folders.add(new Pair<>(idaSetup.getSetupResourcePaths().getBaseResourceDir(), "IDA"));
			folders.add(new Pair<>(idaSetup.getSetupResourcePaths().getLibDir(), "lib"));
		}
		return folders;
	}

	/**
	 * Resets the locally stored folders for translation between different versions.
	 * Reinitializes the folder mapping in new setup run.
	 */
	public static void clearFolders() {
		folders = null;
	}
}
