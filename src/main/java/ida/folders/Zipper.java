package ida.folders;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Packs files and folders into a zip file and unpacks one into a folder.
 */
public final class Zipper {

	private Zipper() {
	}

	/**
	 * Writes the files into zip (replacing it), each under its own name at the zip's root; a
	 * folder goes in with all its content, e.g. folder config gives "config/general.properties".
	 */
	public static void packFiles(List<File> files, File zip) throws IOException {
		File parent = zip.getAbsoluteFile().getParentFile();
		if (parent != null) {
			Files.createDirectories(parent.toPath());
		}
		try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip.toPath()))) {
			for (File f : files) {
				pack(out, f, f.getName());
			}
		}
	}

	private static void pack(ZipOutputStream out, File f, String entryName) throws IOException {
		boolean dir = f.isDirectory();
		ZipEntry entry = new ZipEntry(dir ? entryName + "/" : entryName);
		entry.setTime(f.lastModified());
		out.putNextEntry(entry);
		if (!dir) {
			Files.copy(f.toPath(), out);
		}
		out.closeEntry();
		File[] children = dir ? f.listFiles() : null;
		if (children != null) {
			for (File child : children) {
				pack(out, child, entryName + "/" + child.getName());
			}
		}
	}

	/**
	 * Unpacks zip into dir (created when missing), keeping the files' modification times. An entry that
	 * would land outside dir is refused. Failures are thrown as UncheckedIOException.
	 */
	public static void unpackFiles(File zip, File dir) {
		Path target = dir.toPath().toAbsolutePath().normalize();
		try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip.toPath()))) {
			Files.createDirectories(target);
			for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
				Path out = target.resolve(entry.getName()).normalize();
				if (!out.startsWith(target)) {
					throw new IOException("Zip entry '" + entry.getName() + "' lies outside of '" + target + "'");
				}
				if (entry.isDirectory()) {
					Files.createDirectories(out);
				} else {
					Files.createDirectories(out.getParent());
					Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
					if (entry.getLastModifiedTime() != null) {
						Files.setLastModifiedTime(out, entry.getLastModifiedTime());
					}
				}
			}
		} catch (IOException e) {
			throw new UncheckedIOException("Cannot unpack '" + zip.getAbsolutePath() + "' to '" + dir.getAbsolutePath() + "'", e);
		}
	}
}
