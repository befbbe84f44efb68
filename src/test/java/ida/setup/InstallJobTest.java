/*
 * Drives the setup's install page through a fresh installation, an installation over an existing
 * one, and a windowless preparation. Each test starts with SetupRun.layOut, which resets the
 * static setup state and lays out the sample. It then starts the setup, records messages with a
 * ScriptedMessenger, and uses mainPanel to wait for the expected page in the setup parent panel.
 * Clicks run inside SwingUtilities.invokeAndWait so they happen on the event thread. The files are
 * compared only once the shortcut page has appeared. The AfterEach hook drops the setup singleton
 * and the app window so the next test starts clean.
 */
package ida.setup;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ida.base.gui.basement.WindowTools;
import ida.setup.gui.IdaInstaller;
import ida.setup.gui.IdaShortcutPanel;
import ida.setup.gui.InstallSettingsPanel;
import ida.setup.update.SetupTask;

import java.awt.Component;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import javax.swing.SwingUtilities;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import tf.base.AMS;

/**
 * Job 4: the installation of the sample release into a new folder, as the program starts it when
 * no installation is found, driven on its install page.
 */
@Timeout(120)
class InstallJobTest {
	/**
	 * Deleted explicitly in the first test, because layOut only clears the ProgramFiles, Users,
	 * release and Temp folders under RUN, and Apps/IDA is not among them.
	 */
	private static final File NEW_FOLDER = new File(SetupRun.RUN, "Apps/IDA");

	@AfterEach
	void closeWindows() {
		// Clearing both static references keeps a finished test's setup and window from being
		// found by the next test.
		IdaSetup.clearInstance();
		WindowTools.appWindow = null;
	}

	@Test
	void installsIntoNewFolderAfterTermsAreAccepted() throws Exception {
		// false: only the release is laid out, with no installed IDA and no user config, so the
		// setup finds no installation.
		SetupRun.layOut(false);
		FileUtils.deleteDirectory(NEW_FOLDER);
		// A snapshot of the working directory's entries, compared at the end to show the
		// installation wrote nothing there.
		List<String> workingDir = Arrays.asList(new File(".").getAbsoluteFile().list());

		// With UNKNOWN the setup picks the operation itself; the assertion below expects
		// INSTALLATION, since no installation exists.
		assertTrue(IdaSetup.createAndStartUpdater(new String[] {"-appFolder=" + NEW_FOLDER, "-resourceFolder=" + SetupRun.RELEASE},
				SetupOperation.UNKNOWN, null));
		SetupRun.ScriptedMessenger messenger = new SetupRun.ScriptedMessenger();
		// Installed only after the setup has started, so the messages caused by the later clicks
		// go to this recorder.
		AMS.setApplicationMessengerService(messenger);
		assertEquals(SetupOperation.INSTALLATION, IdaSetup.getInstance().getSetupOperation());
		InstallSettingsPanel page = (InstallSettingsPanel) mainPanel(c -> c instanceof InstallSettingsPanel);

		// Continue without ticking the terms box: exactly one message is expected, and the target
		// folder must not be created.
		SwingUtilities.invokeAndWait(() -> page.getContinueButton().doClick());
		assertEquals(1, messenger.messages.size(), "terms not accepted: " + messenger.messages);
		assertFalse(NEW_FOLDER.exists());

		// Ticking the box and clicking happen in one event-thread task, so the click already sees
		// the box selected.
		SwingUtilities.invokeAndWait(() -> {
			page.getAgbCheckBox().setSelected(true);
			page.getContinueButton().doClick();
		});
		// Waits up to 60 seconds for the shortcut page; only then are the copied files compared.
		mainPanel(c -> c instanceof IdaShortcutPanel);

		// Each listed release file must be byte-identical in the new folder.
		for (String file : List.of("IDA.exe", "lib/ida-core.jar", "help/manual.txt", "config/general.properties")) {
			assertArrayEquals(Files.readAllBytes(new File(SetupRun.RELEASE, file).toPath()),
					Files.readAllBytes(new File(NEW_FOLDER, file).toPath()), file);
		}
		// The config baseline zip named after the release version is left beside the installed
		// files.
		assertTrue(new File(NEW_FOLDER, "IDA_config_baseline_1.5.4.zip").isFile());
		assertEquals("1.5.4 (01.06.2024)", Files.readString(new File(SetupRun.USER_CONFIG, "version.info").toPath()).trim());
		assertTrue(new File(SetupRun.USER_CONFIG, "view.properties").isFile());
		assertFalse(new File(SetupRun.USER_CONFIG, "filePaths.properties").exists(), "excluded from the user configs");
		assertEquals(workingDir, Arrays.asList(new File(".").getAbsoluteFile().list()), "nothing written into the working directory");

		// The same installer with nothing left to do: no record, no backup folder, and it still ends.
		assertEquals(SetupTask.UpdateState.DONE_WITH_SUCCESS, new IdaInstaller().startInstallation(List.of()).get(30, TimeUnit.SECONDS));
	}

	@Test
	void installsOverAnExistingInstallationWithoutBackup() throws Exception {
		// true: an installed IDA and its user config exist, so the install writes over existing
		// files.
		SetupRun.layOut(true);
		SetupRun.ScriptedMessenger messenger = SetupRun.createUpdater();
		// As the choice page's "IDA in anderem Verzeichnis neu installieren" starts it on the found installation.
		assertTrue(IdaSetup.getInstance().setupIda(SetupOperation.INSTALLATION, null));
		InstallSettingsPanel page = (InstallSettingsPanel) mainPanel(c -> c instanceof InstallSettingsPanel);

		SwingUtilities.invokeAndWait(() -> {
			page.getAgbCheckBox().setSelected(true);
			page.getContinueButton().doClick();
		});
		mainPanel(c -> c instanceof IdaShortcutPanel);

		// Checked before the files: any question the setup asked would be recorded here.
		assertEquals(List.of(), messenger.messages, "an error question means DONE_WITH_ERRORS");
		// The release's files, configs included, must replace the installed ones byte for byte.
		for (String file : List.of("IDA.exe", "config/view.properties", "config/general.properties", "config/version.info")) {
			assertArrayEquals(Files.readAllBytes(new File(SetupRun.RELEASE, file).toPath()),
					Files.readAllBytes(new File(SetupRun.APP, file).toPath()), file);
		}
	}

	@Test
	void withoutWindowsTheInstallationIsPreparedWithoutAnError() throws Exception {
		SetupRun.layOut(false);
		// -no_gui runs the setup without windows, so this test waits for no page.
		SetupRun.ScriptedMessenger messenger = SetupRun.createUpdater("-no_gui");

		// With no installation laid out, UNKNOWN must resolve to INSTALLATION without producing
		// any message.
		assertTrue(IdaSetup.getInstance().setupIda(SetupOperation.UNKNOWN, null));
		assertEquals(SetupOperation.INSTALLATION, IdaSetup.getInstance().getSetupOperation());
		assertEquals(List.of(), messenger.messages);
	}

	/** Waits until the setup window shows a main panel that matches. */
	private static Component mainPanel(Predicate<Component> matches) throws InterruptedException {
		// 600 tries with a 100 ms sleep give about 60 seconds, half the class timeout of 120,
		// before failing.
		for (int i = 0; i < 600; i++) {
			// Only the direct children of the parent panel are searched, not nested components.
			Component found = Arrays.stream(IdaSetup.getInstance().getSetupParentPanel().getComponents()).filter(matches).findFirst().orElse(null);
			if (found != null) {
				return found;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("main panel not shown");
	}
}
