/*
 * Covers a user config folder given with -userConfigFolder, and English texts chosen by the user's
 * LANGUAGE setting, both in windowless runs. The first test moves the laid-out user config to its
 * own folder and checks a value read from it. It then runs the update and checks that this folder,
 * not the standard one, was updated. The second test rewrites general.properties before the setup
 * starts, then checks the translations. The AfterEach hook sets German back because the current
 * language is static state shared with other tests.
 */
package ida.setup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ida.base.io.PropertyIO;
import ida.config.general.VRCKeys;
import ida.config.general.VariousConfig;
import ida.setup.diff.FileChangeDescriptor;
import ida.setup.diff.UpdateOperationEnum;
import ida.setup.gui.SetupParentPanel;
import ida.setup.update.SetupTask;

import java.io.File;
import java.nio.file.Files;
import java.util.Locale;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import tf.base.ApplicationInfoObject;

/**
 * Jobs 17 and 16: configs from a folder given with -userConfigFolder, and English texts for a
 * user whose general.properties says LANGUAGE=en.
 */
@Timeout(120)
class OwnConfigAndLanguageJobTest {

	@AfterEach
	void backToGerman() {
		ApplicationInfoObject.getInstance().setCurrentLanguage(Locale.GERMAN);
	}

	@Test
	void ownConfigFolderIsReadAndUpdated() throws Exception {
		SetupRun.layOut(true);
		File own = new File(SetupRun.RUN, "own/config");
		// own/ is deleted as a whole so that a leftover from an earlier run cannot make
		// moveDirectory fail on an existing destination.
		FileUtils.deleteDirectory(own.getParentFile());
		// Moving rather than copying leaves the standard folder absent, which the last assertion
		// relies on.
		FileUtils.moveDirectory(SetupRun.USER_CONFIG, own);

		assertTrue(IdaSetup.createAndStartUpdater(SetupRun.args("-no_gui", "-userConfigFolder=" + own), SetupOperation.FULL_UPDATE, null));
		// The expected value is the one in the moved config, so reading it shows the own folder
		// was used.
		assertEquals("Geige_", VariousConfig.get(VRCKeys.NEW_OBJECT_PREFIX), "the own value, read from that folder");
		assertEquals(SetupTask.UpdateState.DONE_WITH_SUCCESS, IdaSetup.getInstance().getIdaUpdater().startUpdate().get(60, TimeUnit.SECONDS));

		assertEquals("1.5.4 (01.06.2024)", Files.readString(new File(own, "version.info").toPath()).trim());
		// AUTOSAVE_MINUTES 15 is the user's own value, which must survive the update in the own
		// folder.
		assertEquals("15", new PropertyIO().readPropertyFile(new File(own, "general.properties")).getProperty("AUTOSAVE_MINUTES"));
		assertFalse(SetupRun.USER_CONFIG.exists(), "the standard folder is left alone");
	}

	@Test
	void englishTextsComeFromTheReleasesTrFile() throws Exception {
		SetupRun.layOut(true);
		File general = new File(SetupRun.USER_CONFIG, "general.properties");
		Properties p = new PropertyIO().readPropertyFile(general);
		// Set before the setup starts, so the translations are loaded in English.
		p.setProperty("LANGUAGE", "en");
		new PropertyIO().writePropertyFile(general, p);

		assertTrue(IdaSetup.createAndStartUpdater(SetupRun.args("-no_gui"), SetupOperation.FULL_UPDATE, null));
		assertEquals("Start update", SetupParentPanel.START_UPDATE.getTranslation());
		// UpdateOperationEnum and FileChangeDescriptor share the key NONE but get different
		// English texts, so lookups are kept apart per class.
		assertEquals("No update", UpdateOperationEnum.NONE.getTranslation(), "UpdateOperationTr.NONE");
		assertEquals("None", FileChangeDescriptor.NONE.getTranslation(), "the same key in another class");
	}
}
