/*
 * Runs the updater's analysis on the sample installation, each time after changing the sample so
 * that one special case arises. It checks which changes are flagged to ignore conflicts and take
 * the new file, which property diffs get a predefined value, and the operations that result. The
 * last test also runs the update and reads back the written property files. analyse flattens
 * groups, so changes can be found by file name.
 */
package ida.setup.diff;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ida.base.io.PropertyIO;
import ida.setup.IdaSetup;
import ida.setup.SetupOperation;
import ida.setup.SetupRun;
import ida.setup.update.SetupTask;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The conflicts that the analysis of the sample update marks as ignorable or settles beforehand
 * (SpecialConflictService), and the two Firebird fixes, each on the sample changed to need it.
 */
@Timeout(120)
class SpecialConflictServiceTest {

	private static final File RELEASE_CONFIG = new File(SetupRun.RELEASE, "config");

	/** Adds a file to the sample release, listed in its idaResources.txt. */
	private static void addToRelease(String rel, String text) throws IOException {
		// The new release file is appended to idaResources.txt. APPEND without CREATE throws if
		// that list file does not exist.
		DirectoryCompareTest.put(SetupRun.RELEASE, rel, text);
		Files.writeString(new File(SetupRun.RELEASE, "idaResources.txt").toPath(), rel + "\n", StandardOpenOption.APPEND);
	}

	private static void replace(File f, String from, String to) throws IOException {
		String text = Files.readString(f.toPath());
		// Fails at once if the sample no longer holds the text, rather than letting an unchanged
		// file pass on to the analysis.
		assertTrue(text.contains(from), f + " holds " + from);
		Files.writeString(f.toPath(), text.replace(from, to));
	}

	/** The sample's changes as the updater analysed them, groups replaced by their children. */
	private static List<FileChange> analyse() {
		// The scripted messenger records every message. The analysis is expected to produce none.
		SetupRun.ScriptedMessenger messenger = SetupRun.createUpdater("-no_gui");
		assertTrue(IdaSetup.getInstance().setupIda(SetupOperation.FULL_UPDATE, null));
		assertEquals(List.of(), messenger.messages);
		// Groups are replaced by their children, so a grouped file can still be found by name.
		return IdaSetup.getInstance().getIdaUpdater().getChanges().stream()
				.flatMap(c -> c.getChildList() != null ? c.getChildList().stream() : java.util.stream.Stream.of(c)).collect(Collectors.toList());
	}

	@Test
	void versionConflictTakesNewTranslationsOfKnownLanguagesAndSkipsForeignOnes() throws IOException {
		SetupRun.layOut(true);
		// The user's version.info is set to an older version than the release's, which produces
		// the version conflict.
		Files.writeString(new File(SetupRun.USER_CONFIG, "version.info").toPath(), "1.5.2 (01.01.2024)\n");
		// An Italian translation file is placed among the German resources. It serves as a
		// translation of a language the sample does not know.
		addToRelease("config/languageResources/deu/ita_setup.tr", "UpdateSettingsPanel.NO_UPDATE_NECESSARY=IDA e aggiornato.\n");

		List<FileChange> changes = analyse();

		FileChange version = SetupRun.change(changes, "version.info");
		// The version file is flagged to take the new content, which drops its conflict level to
		// 0.
		assertEquals(Boolean.TRUE, version.getIgnoreConflictsTakeNew());
		assertEquals(0, version.getConflictLevel());
		assertEquals(Boolean.TRUE, SetupRun.change(changes, "deu_setup.tr").getIgnoreConflictsTakeNew());
		assertEquals(Boolean.TRUE, SetupRun.change(changes, "eng_setup.tr").getIgnoreConflictsTakeNew());
		FileChange foreign = SetupRun.change(changes, "ita_setup.tr");
		// The foreign translation gets no flag and is left untouched.
		assertNull(foreign.getIgnoreConflictsTakeNew());
		assertEquals(UpdateOperationEnum.NONE, foreign.getUpdateOperation());
	}

	@Test
	void ownValuesArePredefinedAndOwnUnknownKeysTakeTheNewValue() throws IOException {
		SetupRun.layOut(true);
		// The release changes NEW_OBJECT_PREFIX and adds EXTRA, a key the user's file lacks.
		replace(new File(RELEASE_CONFIG, "general.properties"), "NEW_OBJECT_PREFIX=Neu_", "NEW_OBJECT_PREFIX=Obj_\nEXTRA=1");
		// A is changed by both sides (own 3 against new 2), while only the release changes B.
		DirectoryCompareTest.put(SetupRun.APP, "config/export.properties", "A=1\nB=1\n");
		DirectoryCompareTest.put(SetupRun.USER_CONFIG, "export.properties", "A=3\nB=1\n");
		addToRelease("config/export.properties", "A=2\nB=2\n");

		List<FileChange> changes = analyse();

		FileChange general = SetupRun.change(changes, "general.properties");
		assertEquals(OvertakeValueEnum.OWN_VALUE, general.getPropertyDiff("NEW_OBJECT_PREFIX").getPredefinedOvertakeValue());
		// The predefined OWN_VALUE keeps the user's prefix from the sample's own file.
		assertEquals("Geige_", general.getPropertyDiff("NEW_OBJECT_PREFIX").getFinalValue());
		assertEquals(OvertakeValueEnum.NEW_VALUE, general.getPropertyDiff("MY_SHORTCUT").getPredefinedOvertakeValue());
		// MY_SHORTCUT is predefined to the new value, which is absent, so the key is not written.
		assertNull(general.getPropertyDiff("MY_SHORTCUT").getFinalValue());
		assertNull(general.getPropertyDiff("EXTRA").getPredefinedOvertakeValue(), "an unknown key the user lacks");
		assertNull(general.getPropertyDiff("AUTOSAVE_MINUTES").getPredefinedOvertakeValue());
		// general.properties still needs manual merging, while export.properties merges
		// automatically with A kept at the user's "3" and B taking the release's "2".
		assertEquals(UpdateOperationEnum.MANUAL_PROPERTY_SYNCHRONISATION, general.getUpdateOperation());
		FileChange export = SetupRun.change(changes, "export.properties");
		assertEquals("3", export.getPropertyDiff("A").getFinalValue());
		assertNull(export.getPropertyDiff("B").getPredefinedOvertakeValue());
		assertEquals("2", export.getPropertyDiff("B").getFinalValue());
		assertEquals(UpdateOperationEnum.AUTOMATIC_PROPERTY_SYNCHRONISATION, export.getUpdateOperation());
		// Without a version conflict, the translations are not flagged.
		assertNull(SetupRun.change(changes, "deu_setup.tr").getIgnoreConflictsTakeNew(), "no version conflict");
	}

	@Test
	void firebirdFixesKeepTheUsersDatabaseTypeAndName() throws Exception {
		SetupRun.layOut(true);
		// DB_TYPE is removed from both the installed standard and the user's general.properties,
		// which is the case the Firebird fixes handle.
		replace(new File(SetupRun.APP, "config/general.properties"), "DB_TYPE=firebird\n", "");
		replace(new File(SetupRun.USER_CONFIG, "general.properties"), "DB_TYPE=firebird\n", "");

		List<FileChange> changes = analyse();

		// Finds the change of the file inside a folder named firebird.
		FileChange database = changes.stream().filter(c -> c.getFile().getParentFile().getName().equals("firebird")).findAny().orElseThrow();
		assertEquals(UpdateOperationEnum.AUTOMATIC_PROPERTY_SYNCHRONISATION, database.getUpdateOperation());
		// The merge writes into the firebird folder of the user's config.
		assertEquals(new File(SetupRun.USER_CONFIG, "firebird/database.properties"), database.getUserChange().getNewFile());
		assertEquals(UpdateOperationEnum.MANUAL_PROPERTY_SYNCHRONISATION, SetupRun.change(changes, "general.properties").getUpdateOperation());
		// Runs the update and waits up to 60 seconds for it to succeed.
		assertEquals(SetupTask.UpdateState.DONE_WITH_SUCCESS, IdaSetup.getInstance().getIdaUpdater().startUpdate().get(60, TimeUnit.SECONDS));
		PropertyIO io = new PropertyIO();
		// After the update, the user's config again names firebird, and the database URL has the
		// expected value.
		assertEquals("firebird", io.readPropertyFile(new File(SetupRun.USER_CONFIG, "general.properties")).getProperty("DB_TYPE"));
		assertEquals("//localhost:3050/${DB_PATH}/data.FDB",
				io.readPropertyFile(new File(SetupRun.USER_CONFIG, "firebird/database.properties")).getProperty("DATABASE_URL"));
	}
}
