/*
 * Checks the release folder against its idaResources.txt list, and the list that ResourceCollector
 * writes. The first test removes a listed file and adds an unlisted one. It expects setupIda to
 * fail with one message naming both, and then to succeed once -noResourceCheck is given. The
 * second test regenerates the list and confirms that the check accepts it.
 */
package ida.setup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Jobs 10 and 11: the check of the release's files against idaResources.txt, and the list that
 * ResourceCollector writes for it.
 */
@Timeout(120)
class ReleaseCheckJobTest {
	private static final File RESOURCES = new File(SetupRun.RELEASE, IdaSetup.IDA_RESOURCES_TXT);

	@Test
	void missingAndUnknownFilesEndTheSetupWithOneErrorUnlessTheCheckIsSkipped() throws Exception {
		SetupRun.layOut(true);
		// One listed file is removed and one unlisted file added, so both kinds of difference
		// appear in the same run.
		Files.delete(new File(SetupRun.RELEASE, "whatsnew.txt").toPath());
		Files.writeString(new File(SetupRun.RELEASE, "lib/extra.jar").toPath(), "not in the list");

		SetupRun.ScriptedMessenger messenger = SetupRun.createUpdater("-no_gui");
		assertFalse(IdaSetup.getInstance().setupIda(SetupOperation.FULL_UPDATE, null));
		assertEquals(1, messenger.messages.size());
		String release = SetupRun.RELEASE.getAbsolutePath();
		// Missing entries come before unknown ones; each line names an absolute path joined with a
		// forward slash and ends with a newline.
		assertEquals("Missing " + release + "/whatsnew.txt\nUnknown " + release + "/lib/extra.jar\n", messenger.messages.get(0));

		// A fresh updater and messenger with the check skipped, over the same altered release.
		SetupRun.ScriptedMessenger skipped = SetupRun.createUpdater("-no_gui", "-noResourceCheck");
		assertTrue(IdaSetup.getInstance().setupIda(SetupOperation.FULL_UPDATE, null));
		assertEquals(List.of(), skipped.messages);
	}

	@Test
	void collectedListIsWhatTheCheckAccepts() throws Exception {
		SetupRun.layOut(true);
		List<String> sampleList = Files.readAllLines(RESOURCES.toPath());
		// The extra file makes the regenerated list differ from the sample's by exactly this
		// entry.
		Files.writeString(new File(SetupRun.RELEASE, "config/notes.txt").toPath(), "new in the release");

		new ResourceCollector().collect(new String[] {"-resourceFolder=" + SetupRun.RELEASE, "-output=" + RESOURCES});
		List<String> list = Files.readAllLines(RESOURCES.toPath());
		// remove returns true only if the new file was listed; the rest must equal the original
		// list line for line.
		assertTrue(list.remove("config/notes.txt"));
		assertEquals(sampleList, list, "the sample's list was made this way");

		SetupRun.ScriptedMessenger messenger = SetupRun.createUpdater("-no_gui");
		assertTrue(IdaSetup.getInstance().setupIda(SetupOperation.FULL_UPDATE, null));
		assertEquals(List.of(), messenger.messages);
	}
}
