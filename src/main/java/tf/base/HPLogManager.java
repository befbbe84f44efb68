package tf.base;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.FileAppender;
import org.apache.log4j.Logger;

/**
 * Log file management: time stamps for file names and moving the log of the run to another
 * folder.
 */
public final class HPLogManager {

	private static final Logger log = Logger.getLogger(HPLogManager.class);

	private HPLogManager() {
	}

	/** The current time for file names, e.g. 2024-06-01_14-30-05. */
	public static String getDateTime() {
		return new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(new Date());
	}

	/**
	 * Adds a file appender with oldAppender's layout to the root logger, writing to
	 * dir/&lt;name&gt;_&lt;dateTime&gt;.log (dir created). With move, the old appender is removed and
	 * closed, its log becomes the start of the new file and its file is deleted. Returns the new
	 * appender, null on failure. oldAppender must not be null.
	 */
	public static FileAppender createFileLogger(File dir, String name, FileAppender oldAppender, boolean move) {
		File newFile = new File(dir, name + "_" + getDateTime() + ".log");
		Logger root = Logger.getRootLogger();
		try {
			Files.createDirectories(dir.toPath());
			File oldFile = move && oldAppender.getFile() != null ? new File(oldAppender.getFile()) : null;
			if (move) {
				root.removeAppender(oldAppender);
				oldAppender.close();
			}
			if (oldFile != null && oldFile.isFile()) {
				Files.copy(oldFile.toPath(), newFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
			FileAppender newAppender = new FileAppender(oldAppender.getLayout(), newFile.getAbsolutePath(), true);
			root.addAppender(newAppender);
			if (oldFile != null && oldFile.exists() && !oldFile.delete()) {
				log.warn("Cannot delete old log file '" + oldFile.getAbsolutePath() + "'");
			}
			return newAppender;
		} catch (IOException e) {
			log.error("Cannot create log file '" + newFile.getAbsolutePath() + "'", e);
			return null;
		}
	}
}
