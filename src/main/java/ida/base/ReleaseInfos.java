package ida.base;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

import tf.base.Trans;

/**
 * Name, version and release date of this build, and the version of an installation or config
 * folder as its version.info file states it (one line, e.g. "1.5.3 (12.03.2024)").
 */
public final class ReleaseInfos {

	private static final Logger log = Logger.getLogger(ReleaseInfos.class);

	public static final Trans SOFTWARE_NAME = new Trans("SOFTWARE_NAME", "IDA");

	/** Arguments: version, release date. */
	public static final Trans SOFTWARE_VERSION = new Trans("SOFTWARE_VERSION", "%s (%s)");

	public static final Date RELEASE_DATE = new GregorianCalendar(2024, GregorianCalendar.JUNE, 1).getTime();

	private static final Pattern VERSION_NUMBER = Pattern.compile("^\\d+(\\.\\d+)*");

	private ReleaseInfos() {
	}

	/**
	 * The version stated in configDir/version.info; null when the folder is null or the file is
	 * missing or unreadable.
	 */
	public static String getVersion(File configDir, boolean shortFormat) {
		if (configDir == null) {
			return null;
		}
		return getVersionFromVersionInfoFile(new File(configDir, "version.info"), shortFormat);
	}

	/**
	 * The first non-blank line of the file, trimmed; null when the file is missing or unreadable.
	 */
	public static String getVersionFromVersionInfoFile(File versionInfo, boolean shortFormat) {
		if (versionInfo == null || !versionInfo.isFile()) {
			return null;
		}
		try (BufferedReader reader = Files.newBufferedReader(versionInfo.toPath(), StandardCharsets.UTF_8)) {
			String version = reader.lines().map(String::trim).filter(l -> !l.isEmpty()).findFirst().orElse(null);
			return shortFormat ? shortFormat(version) : version;
		} catch (IOException | RuntimeException e) {
			log.warn("Cannot read version from '" + versionInfo.getAbsolutePath() + "'", e);
			return null;
		}
	}

	/**
	 * The leading version number: "1.5.3 (12.03.2024)" gives "1.5.3". A string that does not start
	 * with a number is returned trimmed; null stays null.
	 */
	public static String shortFormat(String version) {
		if (version == null) {
			return null;
		}
		String trimmed = version.trim();
		Matcher m = VERSION_NUMBER.matcher(trimmed);
		return m.find() ? m.group() : trimmed;
	}
}
