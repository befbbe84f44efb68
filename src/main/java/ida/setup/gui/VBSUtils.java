package ida.setup.gui;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Asks Windows Script Host (cscript) for Windows' special folders, such as the desktop or the
 * start menu programs folder.
 */
public final class VBSUtils {
	private static final Logger log = Logger.getLogger(VBSUtils.class);

	public static final String SF_DESKTOP = "Desktop";
	public static final String SF_ALLUSERSDESKTOP = "AllUsersDesktop";
	public static final String SF_PROGRAMS = "Programs";
	public static final String SF_ALLUSERSPROGRAMS = "AllUsersPrograms";

	private VBSUtils() {
	}

	/**
	 * Runs a temporary script with {@code cscript //NoLogo} that echoes
	 * {@code WScript.Shell.SpecialFolders(name)}.
	 *
	 * @param name One of the SF_ constants
	 * @return The folder path the script printed, null (logged) when cscript fails or prints nothing
	 */
	public static String getSpecialFolder(String name) {
		File script = null;
		try {
			script = File.createTempFile("specialFolder", ".vbs");
			// A quote in a VBScript string literal is doubled.
			String vbs = "Set WshShell = WScript.CreateObject(\"WScript.Shell\")\r\n"
					+ "WScript.Echo WshShell.SpecialFolders(\"" + name.replace("\"", "\"\"") + "\")\r\n";
			Files.writeString(script.toPath(), vbs, Charset.defaultCharset());

			ProcessBuilder pb = new ProcessBuilder("cscript", "//NoLogo", script.getAbsolutePath());
			// Error output is read with the normal output, so the process never blocks on a full
			// pipe; it is only logged when cscript fails.
			pb.redirectErrorStream(true);
			Process process = pb.start();
			List<String> lines = new ArrayList<>();
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), Charset.defaultCharset()))) {
				String line;
				while ((line = reader.readLine()) != null) {
					lines.add(line);
				}
			}
			int exitCode = process.waitFor();
			if (exitCode != 0) {
				log.warn("cscript failed for special folder " + name + " (exit code " + exitCode + "): " + String.join(" / ", lines));
				return null;
			}
			for (String line : lines) {
				if (!line.isBlank()) {
					return line.trim();
				}
			}
			log.warn("cscript printed no path for special folder " + name);
			return null;
		} catch (IOException e) {
			log.warn("Cannot ask cscript for special folder " + name, e);
			return null;
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			log.warn("Interrupted while asking cscript for special folder " + name, e);
			return null;
		} finally {
			if (script != null && !script.delete()) {
				script.deleteOnExit();
			}
		}
	}
}
