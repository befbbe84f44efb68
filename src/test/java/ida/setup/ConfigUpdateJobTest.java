/*
 * Runs the config update with a 1.5.3 user config under an installed 1.5.4, while IDA's own window
 * is open as the app window. Each test first runs a full update without windows, then replaces the
 * user config with a sample and opens a plain JFrame; closeIda disposes that frame after each
 * test. With the installed config as sample, no setup window appears and the caller's update
 * writes the 1.5.4 files. With the other sample, a modal SetupDialog holds the call until it is
 * closed, and the config stays at 1.5.3.
 */
package ida.setup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ida.base.gui.basement.WindowTools;
import ida.base.io.PropertyIO;
import ida.setup.gui.SetupDialog;
import ida.setup.update.SetupTask;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Job 13: IDA 1.5.4 is installed, the user's config is still that of 1.5.3, and IDA, with its own
 * window open, starts the config update.
 */
@Timeout(180)
class ConfigUpdateJobTest {
	private static final String[] ARGS = {"-appFolder=" + SetupRun.APP, "-resourceFolder=" + SetupRun.APP, "-noResourceCheck"};
	private JFrame ida;

	/** IDA updated to 1.5.4 without windows, then the user config of 1.5.3 from the sample folder given, and IDA's window open. */
	private void installedWithOldUserConfig(String userConfig) throws Exception {
		SetupRun.layOut(true);
		assertTrue(IdaSetup.createAndStartUpdater(SetupRun.args("-no_gui"), SetupOperation.FULL_UPDATE, null));
		assertEquals(SetupTask.UpdateState.DONE_WITH_SUCCESS, IdaSetup.getInstance().getIdaUpdater().startUpdate().get(60, TimeUnit.SECONDS));
		// Drops the setup instance of the full update before the config update creates its own.
		IdaSetup.clearInstance();
		FileUtils.deleteDirectory(SetupRun.USER_CONFIG);
		FileUtils.copyDirectory(new File("stubs/sample", userConfig), SetupRun.USER_CONFIG);
		SwingUtilities.invokeAndWait(() -> {
			ida = new JFrame("IDA");
			ida.setVisible(true);
		});
		// Set as the app window; closeIda resets it so that later tests do not see a disposed
		// frame.
		WindowTools.appWindow = ida;
	}

	@AfterEach
	void closeIda() throws Exception {
		SwingUtilities.invokeAndWait(ida::dispose);
		WindowTools.appWindow = null;
	}

	@Test
	void withoutOwnConflictsNoDialogOpensAndTheCallersUpdateUpdatesTheUserConfig() throws Exception {
		installedWithOldUserConfig("installed/IDA/config");

		assertTrue(IdaSetup.createAndStartUpdater(ARGS, SetupOperation.CONFIG_UPDATE, null));
		IdaUpdater updater = IdaSetup.getInstance().getIdaUpdater();
		assertFalse(updater.getSettingsPanel().isRecommendUserDefinedUpdate());
		assertNull(IdaSetup.getInstance().getSetupWindow());
		// The config update must not replace IDA's window as the app window.
		assertEquals(ida, WindowTools.appWindow);
		assertEquals(SetupTask.UpdateState.DONE_WITH_SUCCESS, updater.startUpdate().get(60, TimeUnit.SECONDS));

		// The version file and a setting from the 1.5.4 config show that the user config was
		// updated.
		assertEquals("1.5.4 (01.06.2024)", Files.readString(new File(SetupRun.USER_CONFIG, "version.info").toPath()).trim());
		assertEquals("22", new PropertyIO().readPropertyFile(new File(SetupRun.USER_CONFIG, "view.properties")).getProperty("TABLE_ROW_HEIGHT"));
		assertTrue(new File(SetupRun.USER_CONFIG, "reports/report.xml").isFile());
	}

	@Test
	void ownConflictsOpenTheSetupDialogOverIda() throws Exception {
		installedWithOldUserConfig("userconfig");
		IdaSetup setup = IdaSetup.getInstance();

		// Runs off the test thread, because the modal dialog blocks the call until the dialog is
		// closed.
		CompletableFuture<Boolean> result = CompletableFuture.supplyAsync(() -> IdaSetup.createAndStartUpdater(ARGS, SetupOperation.CONFIG_UPDATE, null));
		Window dialog = setup.getSetupWindow();
		// Polls until the dialog exists and is shown; the class timeout of 180 seconds ends a
		// hang.
		while (dialog == null || !dialog.isVisible()) {
			Thread.sleep(100);
			dialog = setup.getSetupWindow();
		}
		assertInstanceOf(SetupDialog.class, dialog);
		assertTrue(setup.getIdaUpdater().getSettingsPanel().isRecommendUserDefinedUpdate());
		assertFalse(result.isDone(), "the modal dialog holds the call until it is closed");
		// A close that comes while the dialog is still entering its modal loop may be missed: close again.
		for (int i = 0; i < 20 && !result.isDone(); i++) {
			SwingUtilities.invokeAndWait(dialog::dispose);
			Thread.sleep(500);
		}
		// Closing the dialog still lets the call return true, and the user config keeps its 1.5.3
		// version.
		assertTrue(result.get(10, TimeUnit.SECONDS));
		assertEquals("1.5.3 (12.03.2024)", Files.readString(new File(SetupRun.USER_CONFIG, "version.info").toPath()).trim());
	}
}
