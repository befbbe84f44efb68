package ida.setup;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ida.setup.update.SetupTask;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Level;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import tf.base.AMS;

/**
 * Jobs 8 and 9: an update rolled back after an error, and rolled back later from its backup.
 */
@Timeout(120)
class RollbackJobTest {
	private static final File SAMPLE = new File("stubs/sample");

	@Test
	void errorDuringUpdateAnsweredWithRollbackRestoresTouchedFiles() throws Exception {
		SetupRun.layOut(true);
		IdaSetup.createAndStartUpdater(SetupRun.args("-no_gui"), SetupOperation.FULL_UPDATE, null);
		// a non-empty folder where the update copies the new whatsnew.txt, after most other files
		File blocked = new File(SetupRun.APP, "whatsnew.txt");
		Files.createDirectories(blocked.toPath());
		Files.writeString(blocked.toPath().resolve("x"), "x");
		// before that, the merged view.properties cannot be copied into the installed standard
		// configs until the release's file is back, and the change is repeated
		File view = new File(SetupRun.RELEASE, "config/view.properties");
		File aside = new File(SetupRun.RUN, "Temp/view.properties");
		FileUtils.moveFile(view, aside);
		SetupRun.ScriptedMessenger messenger = new SetupRun.ScriptedMessenger() {
			@Override
			public synchronized String ask(Level level, String message, Throwable e, String[] options, String defaultOption) {
				aside.renameTo(view);
				return super.ask(level, message, e, options, defaultOption);
			}
		}.answer(SetupTask.REPEAT.getTranslation(), SetupTask.ROLLBACK.getTranslation());
		AMS.setApplicationMessengerService(messenger);

		SetupTask.UpdateState state = IdaSetup.getInstance().getIdaUpdater().startUpdate().get(60, TimeUnit.SECONDS);

		assertEquals(SetupTask.UpdateState.ROLLED_BACK, state);
		assertEquals(2, messenger.messages.size());
		assertTrue(messenger.messages.get(0).contains("'view.properties'"), messenger.messages.get(0));
		assertTrue(messenger.messages.get(1).contains("'whatsnew.txt'"), messenger.messages.get(1));
		FileUtils.deleteDirectory(blocked);
		assertSameFiles(new File(SAMPLE, "installed/IDA"), SetupRun.APP);
		assertSameFiles(new File(SAMPLE, "userconfig"), SetupRun.USER_CONFIG);
	}

	@Test
	void rollbackFromBackupZipRestoresFilesAndRefusesOtherVersionOrMissingRecord() throws Exception {
		SetupRun.layOut(true);
		IdaSetup.createAndStartUpdater(SetupRun.args("-no_gui"), SetupOperation.FULL_UPDATE, null);
		assertEquals(SetupTask.UpdateState.DONE_WITH_SUCCESS, IdaSetup.getInstance().getIdaUpdater().startUpdate().get(60, TimeUnit.SECONDS));
		File[] zips = SetupRun.LOCAL.listFiles((d, n) -> n.endsWith("_BackupOriginalFiles.zip"));
		assertEquals(1, zips.length);

		// a later start of the setup by IDA's code, on the updated installation
		IdaSetup.clearInstance();
		IdaSetup.createAndStartUpdater(SetupRun.args("-no_gui"), SetupOperation.FULL_UPDATE, null);
		IdaUpdater updater = IdaSetup.getInstance().getIdaUpdater();
		assertEquals(SetupTask.UpdateState.ROLLED_BACK, updater.startRollback(zips[0]).get(60, TimeUnit.SECONDS));

		assertSameFiles(new File(SAMPLE, "installed/IDA"), SetupRun.APP);
		assertSameFiles(new File(SAMPLE, "userconfig"), SetupRun.USER_CONFIG);
		// the backup is for 1.5.4, the installation is 1.5.3 again
		assertThrows(IllegalArgumentException.class, () -> updater.startRollback(zips[0]));
		File noRecord = new File(SetupRun.RUN, "Temp/backupWithoutRecord");
		assertTrue(new File(noRecord, "IDA").mkdirs());
		assertThrows(IllegalArgumentException.class, () -> updater.startRollback(noRecord));
	}

	/** The same files with the same content, apart from the config baselines the update leaves beside the configs. */
	private static void assertSameFiles(File expected, File actual) throws IOException {
		Set<Path> want = relativeFiles(expected.toPath());
		Set<Path> have = relativeFiles(actual.toPath());
		have.removeIf(p -> p.getFileName().toString().startsWith("IDA_config_baseline_"));
		assertEquals(want, have);
		for (Path p : want) {
			assertArrayEquals(Files.readAllBytes(expected.toPath().resolve(p)), Files.readAllBytes(actual.toPath().resolve(p)), p.toString());
		}
	}

	private static Set<Path> relativeFiles(Path dir) throws IOException {
		try (Stream<Path> files = Files.walk(dir)) {
			return files.filter(Files::isRegularFile).map(dir::relativize).collect(Collectors.toSet());
		}
	}
}
