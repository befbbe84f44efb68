package ida.base;

import java.util.Locale;

/**
 * Text helpers for the GUI: HTML for Swing labels and readable byte sizes.
 */
public final class IDAStringOperations {

	private static final String[] UNITS = {"KB", "MB", "GB", "TB"};

	private IDAStringOperations() {
	}

	/**
	 * Wraps the text in html tags (unless it already starts with one) and turns line breaks into
	 * br tags; tags in the text are kept. Null stays null.
	 */
	public static String toHTML(String s) {
		if (s == null) {
			return null;
		}
		String html = s.replace("\r\n", "\n").replace("\n", "<br>");
		if (html.trim().toLowerCase(Locale.ROOT).startsWith("<html>")) {
			return html;
		}
		return "<html>" + html + "</html>";
	}

	/**
	 * A readable size with a German decimal comma: "512 Bytes", "1,5 KB", "3,2 MB", "1,1 GB"
	 * (units of 1024).
	 */
	public static String getByteSizeStr(long bytes) {
		if (bytes < 1024) {
			return bytes + " Bytes";
		}
		double size = bytes / 1024.0;
		int unit = 0;
		while (size >= 1024 && unit < UNITS.length - 1) {
			size /= 1024;
			unit++;
		}
		return String.format(Locale.GERMAN, "%.1f %s", size, UNITS[unit]);
	}
}
