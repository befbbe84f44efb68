package ida.base.config;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

import ida.base.ReleaseInfos;
import ida.folders.Zipper;

/**
 * Config baselines: a zip of a release's standard config folder, kept beside that folder under a
 * name with the release's version, so that a later update can compare against the configs of the
 * release the user had.
 */
public final class BaselineService {

	private static final Logger log = Logger.getLogger(BaselineService.class);

	private BaselineService() {
	}

	public static String getBaselineFileName(String version) {
		return "IDA_config_baseline_" + version + ".zip";
	}

	/**
	 * Zips the content of the standard config folder to its parent folder under the name for the
	 * version stated in its version.info, replacing an older zip. Failures are logged.
	 */
	public static void createBaseline(File stdConfigDir) {
		if (stdConfigDir == null || !stdConfigDir.isDirectory()) {
			log.warn("No standard config folder to create a baseline from: " + stdConfigDir);
			return;
		}
		String version = ReleaseInfos.getVersion(stdConfigDir, true);
		if (version == null) {
			log.warn("No version known in '" + stdConfigDir.getAbsolutePath() + "', no baseline created");
			return;
		}
		File zip = new File(stdConfigDir.getAbsoluteFile().getParentFile(), getBaselineFileName(version));
		File[] files = stdConfigDir.listFiles();
		try {
			Zipper.packFiles(files == null ? List.of() : List.of(files), zip);
			log.info("Created config baseline '" + zip.getAbsolutePath() + "'");
		} catch (IOException e) {
			log.error("Cannot create config baseline '" + zip.getAbsolutePath() + "'", e);
		}
	}

	/**
	 * Unpacks the baseline into a new temporary folder (deleted when the program ends) and returns
	 * it; null when that fails.
	 */
	public static File unpackToTmp(File zip) {
		File dir = null;
		try {
			dir = Files.createTempDirectory("ida_baseline").toFile();
			Zipper.unpackFiles(zip, dir);
			FileUtils.forceDeleteOnExit(dir);
			return dir;
		} catch (IOException | UncheckedIOException e) {
			log.error("Cannot unpack config baseline '" + zip.getAbsolutePath() + "'", e);
			FileUtils.deleteQuietly(dir);
			return null;
		}
	}
}
