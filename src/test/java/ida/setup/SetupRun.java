package ida.setup;

import ida.base.config.PathResolver;
import ida.base.config.PathVariableResolver;
import ida.core.ConfigFolderInfo;
import ida.setup.diff.FileChange;

import java.io.File;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Level;

import tf.base.AMS;
import tf.base.ApplicationMessengerService;

/**
 * Test helper: lays out the sample of stubs/sample under the Windows stand-in folders that the
 * pom points the environment variables at (target/win), and resets the setup's static state.
 */
public final class SetupRun {
	public static final File RUN = new File(System.getenv("IDA_RUN"));
	public static final File PROGRAM_FILES = new File(System.getenv("ProgramFiles"));
	public static final File APP = new File(PROGRAM_FILES, "IDA");
	public static final File USER_CONFIG = new File(System.getenv("APPDATA"), "IDA/config");
	public static final File LOCAL = new File(System.getenv("LOCALAPPDATA"), "IDA");
	public static final File RELEASE = new File(RUN, "release/deploy");
	private static final File SAMPLE = new File("stubs/sample");

	/** A fresh copy of the sample release and, if wanted, of the installed IDA 1.5.3 with its user config. */
	public static void layOut(boolean installed) throws IOException {
		IdaSetup.clearInstance();
		PathResolver.prepareReinit();
		PathVariableResolver.getInstance().prepareReinit();
		ConfigFolderInfo.setMainConfigFolderInfo(null);
		for (String dir : List.of("ProgramFiles", "Users", "release", "Temp")) {
			FileUtils.deleteDirectory(new File(RUN, dir));
		}
		new File(System.getenv("TMP")).mkdirs();
		PROGRAM_FILES.mkdirs();
		FileUtils.copyDirectory(new File(SAMPLE, "release/deploy"), RELEASE);
		if (installed) {
			FileUtils.copyDirectory(new File(SAMPLE, "installed/IDA"), APP);
			FileUtils.copyDirectory(new File(SAMPLE, "userconfig"), USER_CONFIG);
		}
	}

	/** The setup's arguments for the sample: its installation and release, then the given ones. */
	public static String[] args(String... more) {
		return Stream.concat(Stream.of("-appFolder=" + APP, "-resourceFolder=" + RELEASE), Arrays.stream(more)).toArray(String[]::new);
	}

	/**
	 * IdaSetup.createUpdater with the sample's arguments and the given ones, then a scripted
	 * messenger in place of the Swing one that createUpdater sets; setupIda may follow.
	 */
	public static ScriptedMessenger createUpdater(String... more) {
		IdaSetup.createUpdater(args(more));
		ScriptedMessenger messenger = new ScriptedMessenger();
		AMS.setApplicationMessengerService(messenger);
		return messenger;
	}

	/** The change of the file with that name. */
	public static FileChange change(List<FileChange> changes, String name) {
		return changes.stream().filter(c -> c.getFile() != null && c.getFile().getName().equals(name)).findAny().orElseThrow();
	}

	/** A messenger that records every message and answers questions from a queue (null when empty). */
	public static class ScriptedMessenger implements ApplicationMessengerService {
		public final List<String> messages = new ArrayList<>();
		public final Deque<String> answers = new ArrayDeque<>();

		public ScriptedMessenger answer(String... a) {
			answers.addAll(Arrays.asList(a));
			return this;
		}

		@Override
		public synchronized void showMessage(Level level, String message, Throwable e, boolean blocking) {
			messages.add(message);
		}

		@Override
		public synchronized String ask(Level level, String message, Throwable e, String[] options, String defaultOption) {
			messages.add(message);
			return answers.poll();
		}
	}

	private SetupRun() {
	}
}
