package ida.base;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Finds a file by name in a folder tree.
 */
public final class IDAResourceFileSearcher {

	private IDAResourceFileSearcher() {
	}

	/**
	 * The file of that name directly in dir, else the first one found below it (depth-first,
	 * subfolders in name order, symbolic links not followed); null when there is none.
	 */
	public static File searchInDir(String name, File dir) {
		if (dir == null || !dir.isDirectory()) {
			return null;
		}
		File direct = new File(dir, name);
		if (direct.exists()) {
			return direct;
		}
		File[] subDirs = dir.listFiles(f -> f.isDirectory() && !Files.isSymbolicLink(f.toPath()));
		if (subDirs == null) {
			return null;
		}
		Arrays.sort(subDirs);
		for (File subDir : subDirs) {
			File found = searchInDir(name, subDir);
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
