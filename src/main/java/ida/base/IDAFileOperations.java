package ida.base;

import java.io.File;

/**
 * File name helpers of IDA.
 */
public final class IDAFileOperations {

	private IDAFileOperations() {
	}

	/**
	 * The absolute path as one flat file name, e.g. "C:\a\b.txt" gives "C__a_b.txt" and "/a/b.txt"
	 * gives "_a_b.txt".
	 */
	public static String toFileName(File f) {
		return f.getAbsolutePath().replaceAll("[\\\\/:]", "_");
	}
}
