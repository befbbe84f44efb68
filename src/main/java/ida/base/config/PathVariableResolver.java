package ida.base.config;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * Replaces the variables ${APPDATA} and ${LOCALAPPDATA} (from the environment, else folders under
 * user.home) in paths. Values are cached until prepareReinit.
 */
public final class PathVariableResolver {

	private static final Logger log = Logger.getLogger(PathVariableResolver.class);

	private static final PathVariableResolver INSTANCE = new PathVariableResolver();

	private static final Pattern VARIABLE = Pattern.compile("\\$\\{(\\w+)}");

	private final Map<String, String> values = new HashMap<>();

	private PathVariableResolver() {
	}

	public static PathVariableResolver getInstance() {
		return INSTANCE;
	}

	/** The path with every known variable replaced; an unknown one stays as it is (logged). */
	public synchronized String resolve(String path) {
		Matcher m = VARIABLE.matcher(path);
		StringBuilder sb = new StringBuilder();
		while (m.find()) {
			String value = values.computeIfAbsent(m.group(1), PathVariableResolver::lookup);
			if (value == null) {
				log.warn("Unknown path variable " + m.group() + " in '" + path + "'");
				value = m.group();
			}
			m.appendReplacement(sb, Matcher.quoteReplacement(value));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	/** Drops the cached values, so that they are looked up again. */
	public synchronized void prepareReinit() {
		values.clear();
	}

	private static String lookup(String variable) {
		switch (variable) {
			case "APPDATA":
				return getenvOrHome("APPDATA", "AppData/Roaming");
			case "LOCALAPPDATA":
				return getenvOrHome("LOCALAPPDATA", "AppData/Local");
			default:
				return null;
		}
	}

	private static String getenvOrHome(String name, String underHome) {
		String value = System.getenv(name);
		if (value == null || value.isBlank()) {
			value = new File(System.getProperty("user.home"), underHome).getAbsolutePath();
		}
		return value;
	}
}
