package ida.base;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.apache.log4j.Logger;

/**
 * File system helpers: copy, delete, write check, volume, and opening a file with the desktop's
 * program for it.
 */
public final class FileOperations {

	private static final Logger log = Logger.getLogger(FileOperations.class);

	private FileOperations() {
	}

	/**
	 * Copies src over dest, creating dest's parent folders and keeping src's attributes. Returns
	 * true when copied; every failure (e.g. an unwritable target) throws.
	 */
	public static boolean copyFile(File src, File dest) throws IOException {
		File parent = dest.getAbsoluteFile().getParentFile();
		if (parent != null) {
			Files.createDirectories(parent.toPath());
		}
		Files.copy(src.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
		return true;
	}

	/**
	 * Deletes the file or empty folder; true when it is gone afterwards (also when it never
	 * existed).
	 */
	public static boolean delete(File f) {
		try {
			Files.deleteIfExists(f.toPath());
		} catch (IOException e) {
			log.warn("Cannot delete '" + f.getAbsolutePath() + "'", e);
		}
		return !f.exists();
	}

	/** Whether this process may create and change files in the folder. */
	public static boolean canWrite(File dir) {
		return dir != null && Files.isWritable(dir.toPath());
	}

	/**
	 * The root of the volume the file lies on, taken from its nearest existing ancestor, e.g.
	 * "C:\" or "/".
	 */
	public static String getVolume(File f) {
		Path path = f.toPath().toAbsolutePath();
		Path existing = path;
		while (existing != null && !Files.exists(existing)) {
			existing = existing.getParent();
		}
		if (existing != null) {
			try {
				path = existing.toRealPath();
			} catch (IOException e) {
				log.warn("Cannot resolve '" + existing + "'", e);
			}
		}
		return path.getRoot().toString();
	}

	/** Opens the file with its associated program, else in the editor. */
	public static void openOrEditFile(File f) {
		useDesktop(f, Desktop.Action.OPEN, Desktop.Action.EDIT);
	}

	/** Opens the file in the editor, else with its associated program. */
	public static void editOrOpenFile(File f) {
		useDesktop(f, Desktop.Action.EDIT, Desktop.Action.OPEN);
	}

	private static void useDesktop(File f, Desktop.Action... actions) {
		for (Desktop.Action action : actions) {
			try {
				if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(action)) {
					if (action == Desktop.Action.EDIT) {
						Desktop.getDesktop().edit(f);
					} else {
						Desktop.getDesktop().open(f);
					}
					return;
				}
			} catch (IOException | RuntimeException e) {
				log.warn("Desktop action " + action + " failed for '" + f.getAbsolutePath() + "'", e);
			}
		}
		log.error("Cannot open '" + f.getAbsolutePath() + "': no desktop program available");
	}
}
