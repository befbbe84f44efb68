package ida.base;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Layout;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

import ida.base.config.PathResolver;
import tf.base.HPLogManager;

/**
 * Sets up log4j for a run (console and log file) and knows the folder where log files belong.
 */
public final class ApplicationLogService {

	/** Date, level, class and message of each event. */
	public static final Layout debugLayout = new PatternLayout("%d{yyyy-MM-dd HH:mm:ss,SSS} %-5p [%c{1}] %m%n");

	private ApplicationLogService() {
	}

	/**
	 * Logs to the console and to &lt;appName&gt;_&lt;dateTime&gt;.log in the temp folder (the log folder
	 * is not known yet; the file is moved there later). Returns the file appender, null when the
	 * file cannot be written.
	 */
	public static FileAppender initLogging(String appName) {
		File logFile = new File(System.getProperty("java.io.tmpdir"), appName + "_" + HPLogManager.getDateTime() + ".log");
		return initLogging(debugLayout, logFile.getAbsolutePath());
	}

	/**
	 * Replaces the root logger's appenders by a console appender and, when logFile is given, a
	 * file appender on it, which is returned (else null).
	 */
	public static FileAppender initLogging(Layout layout, String logFile) {
		Logger root = Logger.getRootLogger();
		root.removeAllAppenders();
		root.setLevel(Level.DEBUG);
		root.addAppender(new ConsoleAppender(layout));
		if (logFile == null) {
			return null;
		}
		try {
			FileAppender fileAppender = new FileAppender(layout, logFile, true);
			root.addAppender(fileAppender);
			return fileAppender;
		} catch (IOException e) {
			root.error("Cannot write log file '" + logFile + "'", e);
			return null;
		}
	}

	/** The folder for log files, under the local app data folder. */
	public static File getLogDirectory() {
		return new File(PathResolver.getAppDataLocalDir(), "logs");
	}
}
