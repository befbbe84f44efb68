/*
 * Analyses and runs the update of the sample after the user deleted print.properties and moved
 * view.properties into a subfolder. It first checks the target that FileChangeTargetResolver gives
 * each change. It then checks the merged and copied files, the installed standard configs, the
 * report moved between template folders, and the entries of the single backup zip.
 */
package ida.setup.update;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ida.base.io.PropertyIO;
import ida.setup.IdaSetup;
import ida.setup.SetupOperation;
import ida.setup.SetupRun;
import ida.setup.diff.FileChange;
import ida.setup.diff.UpdateOperationEnum;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Where the update of the sample puts each file (FileChangeTargetResolver), how SetupTask merges
 * property files whose own copy the user deleted or moved, keeps the installed standard configs in
 * step and backs up under the folders' labels.
 */
@Timeout(120)
class SetupTaskTest {

	private static final File USER = SetupRun.USER_CONFIG;
	private static final File APP = SetupRun.APP;

	/**
	 * Looks up the change by file name and asks the resolver for its target file.
	 */
	private static File target(List<FileChange> changes, String name) {
		return FileChangeTargetResolver.getTargetFile(SetupRun.change(changes, name));
	}

	private static byte[] bytes(File f) throws Exception {
		return Files.readAllBytes(f.toPath());
	}

	@Test
	void updateMergesMovedAndDeletedOwnConfigsIntoTheirTargetsWithBackups() throws Exception {
		SetupRun.layOut(true);
		// The user's own print.properties is deleted, and view.properties is moved into a
		// subfolder named old.
		assertTrue(new File(USER, "print.properties").delete());
		File movedOwn = new File(USER, "old/view.properties");
		FileUtils.moveFile(new File(USER, "view.properties"), movedOwn);
		SetupRun.ScriptedMessenger messenger = SetupRun.createUpdater("-no_gui");
		assertTrue(IdaSetup.getInstance().setupIda(SetupOperation.FULL_UPDATE, null));
		List<FileChange> changes = IdaSetup.getInstance().getIdaUpdater().getChanges();

		// Config files target the user's config folder, while libraries and the readme target the
		// application folder.
		assertEquals(new File(USER, "general.properties"), target(changes, "general.properties"));
		assertEquals(new File(USER, "reports/report.xml"), target(changes, "report.xml"));
		assertEquals(new File(APP, "lib/ida-report.jar"), target(changes, "ida-report.jar"));
		assertEquals(new File(APP, "lib/ida-legacy.jar"), target(changes, "ida-legacy.jar"));
		assertEquals(new File(APP, "whatsnew.txt"), target(changes, "whatsnew.txt"));
		// The grouped change is a folder of files. The group itself has no target; its child
		// modules targets the jdk11 folder.
		FileChange jdk = changes.stream().filter(c -> c.getChildList() != null).findAny().orElseThrow();
		assertNull(FileChangeTargetResolver.getTargetFile(jdk));
		assertEquals(new File(APP, "jdk11/lib/modules"), target(jdk.getChildList(), "modules"));
		FileChange print = SetupRun.change(changes, "print.properties");
		// Before the update, the deleted own file is set to automatic merging.
		assertEquals(UpdateOperationEnum.AUTOMATIC_PROPERTY_SYNCHRONISATION, print.getUpdateOperation());

		assertEquals(SetupTask.UpdateState.DONE_WITH_SUCCESS, IdaSetup.getInstance().getIdaUpdater().startUpdate().get(60, TimeUnit.SECONDS));
		assertEquals(List.of(), messenger.messages);

		File release = new File(SetupRun.RELEASE, "config");
		// Once the update has run, the operation is FULL_UPDATE, and the user's print.properties
		// is byte for byte the release's.
		assertEquals(UpdateOperationEnum.FULL_UPDATE, print.getUpdateOperation(), "no own file: the new file is taken");
		assertArrayEquals(bytes(new File(release, "print.properties")), bytes(new File(USER, "print.properties")));
		Properties view = new PropertyIO().readPropertyFile(new File(USER, "view.properties"));
		// The user's settings from the moved file are merged into view.properties at its usual
		// place, and the moved copy is removed.
		assertEquals("Dialog-PLAIN-14", view.getProperty("GENERAL_FONT"));
		assertEquals("22", view.getProperty("TABLE_ROW_HEIGHT"));
		assertEquals("Metal", view.getProperty("LOOK_AND_FEEL"));
		assertFalse(movedOwn.exists());
		// The installed standard general.properties is replaced by the release's.
		assertArrayEquals(bytes(new File(release, "general.properties")), bytes(new File(APP, "config/general.properties")));
		assertTrue(new File(APP, "config/reports/report.xml").isFile());
		// report.xml now sits under reports in the installed standard config and no longer under
		// templates.
		assertFalse(new File(APP, "config/templates/report.xml").exists());

		// The update leaves exactly one backup zip named IDAUpdate_*.zip in the local folder.
		File[] zips = SetupRun.LOCAL.listFiles((d, n) -> n.startsWith("IDAUpdate_") && n.endsWith(".zip"));
		assertEquals(1, zips.length);
		try (ZipFile zip = new ZipFile(zips[0])) {
			// Backups are filed under the folders' labels: config for the user's files,
			// installation_std_config for the installed standard configs, and IDA for the
			// application.
			for (String entry : List.of("config/old/view.properties", "config/general.properties", "installation_std_config/general.properties",
					"installation_std_config/templates/report.xml", "IDA/lib/ida-core.jar", "IDA/readme.txt", "IDA/jdk11/lib/modules")) {
				assertNotNull(zip.getEntry(entry), entry);
			}
		}
	}
}
