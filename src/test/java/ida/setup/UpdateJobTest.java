/*
 * Runs a full windowless update of the sample installation to the end and inspects the result. It
 * checks the files the release replaced, added and removed, and the merged general and view
 * properties of the user. It also checks the backup zip, which must hold the update description,
 * and the config baseline zip left in the app folder. The future from startUpdate is awaited for
 * at most 60 seconds, within the class timeout.
 */
package ida.setup;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ida.base.io.PropertyIO;
import ida.setup.update.SetupTask;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Job 12: the update of the sample installation without windows, as IDA's caller starts it.
 */
@Timeout(120)
class UpdateJobTest {

	@Test
	void updateWithoutWindowsUpdatesInstallationAndUserConfig() throws Exception {
		SetupRun.layOut(true);

		assertTrue(IdaSetup.createAndStartUpdater(SetupRun.args("-no_gui"), SetupOperation.FULL_UPDATE, null));
		// startUpdate returns a future; get blocks until the final state is known or 60 seconds
		// pass.
		SetupTask.UpdateState state = IdaSetup.getInstance().getIdaUpdater().startUpdate().get(60, TimeUnit.SECONDS);

		assertEquals(SetupTask.UpdateState.DONE_WITH_SUCCESS, state);
		File app = SetupRun.APP;
		assertArrayEquals(Files.readAllBytes(new File(SetupRun.RELEASE, "lib/ida-core.jar").toPath()),
				Files.readAllBytes(new File(app, "lib/ida-core.jar").toPath()));
		assertTrue(new File(app, "lib/ida-report.jar").isFile());
		// Files the release no longer has are deleted from the installation, and so is a whole
		// folder like docs.
		assertFalse(new File(app, "lib/ida-legacy.jar").exists());
		assertFalse(new File(app, "readme.txt").exists());
		assertTrue(new File(app, "help/manual.txt").isFile());
		assertFalse(new File(app, "docs").exists());
		assertEquals("1.5.4 (01.06.2024)", Files.readString(new File(app, "config/version.info").toPath()).trim());

		Properties general = new PropertyIO().readPropertyFile(new File(SetupRun.USER_CONFIG, "general.properties"));
		assertEquals("15", general.getProperty("AUTOSAVE_MINUTES"), "own value kept against the new one");
		assertEquals("firebird", general.getProperty("DB_TYPE"), "Firebird fix keeps the user's database");
		assertFalse(general.containsKey("CHECK_FOR_UPDATES"), "key removed by the release");
		Properties view = new PropertyIO().readPropertyFile(new File(SetupRun.USER_CONFIG, "view.properties"));
		assertNotNull(view.getProperty("TABLE_ROW_HEIGHT"), "key added by the release");

		// The backup is matched only by its prefix and suffix, so the part in between need not be
		// known.
		File[] zips = SetupRun.LOCAL.listFiles((d, n) -> n.startsWith("IDAUpdate_") && n.endsWith("-to-1.5.4-FULL_UPDATE_BackupOriginalFiles.zip"));
		assertEquals(1, zips.length);
		try (ZipFile zip = new ZipFile(zips[0])) {
			// Besides the saved originals, the zip must carry the update description file.
			assertNotNull(zip.getEntry(SetupTask.UPDATE_DESCRIPTION_FILE_NAME));
		}
		assertTrue(new File(app, "IDA_config_baseline_1.5.4.zip").isFile());
	}
}
