package tf.base;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

import ida.base.Env;
import ida.base.StaticContext;

/**
 * The translations of the texts, read from the .tr files (properties format, UTF-8) in
 * {@code <languageResourceDirectory>/<ISO 639-2 language>/<language>_<module>.tr}. Keys are
 * {@code <SimpleNameOfDeclaringClass>.<KEY>}. German is the language of the texts in the code.
 */
public final class LanguageResources {
	private static final Logger log = Logger.getLogger(LanguageResources.class);

	/** The language of log texts (Trans.getTranslationLog). */
	public static Locale logLanguage = Locale.GERMAN;

	private static final String GERMAN_ISO3 = "deu";

	private static final Pattern LANGUAGE_FILE = Pattern.compile("([a-zA-Z]{3})_(\\w+)\\.tr");

	/** Texts read per ISO 639-2 language code. */
	private static final Map<String, Map<String, String>> texts = new HashMap<>();

	private static Map<String, Locale> localesByIso3;

	private LanguageResources() {
	}

	/** Drops all texts read so far and reads those of the current language. */
	public static synchronized void initialize() {
		texts.clear();
		ensureCurrentLangRead();
	}

	/** Reads the texts of the current language unless they were read already. */
	public static synchronized void ensureCurrentLangRead() {
		textsOf(ApplicationInfoObject.getInstance().getCurrentLanguage());
	}

	/** The translation of the key declared in the class, in the current language; null when there is none. */
	public static String getText(Class<?> declaringClass, String key) {
		return getText(ApplicationInfoObject.getInstance().getCurrentLanguage(), declaringClass, key);
	}

	/**
	 * The translation of the key declared in the class, in the given language; null when there is
	 * none, and always for German, the language of the texts in the code.
	 */
	public static synchronized String getText(Locale language, Class<?> declaringClass, String key) {
		if (GERMAN_ISO3.equals(iso3Of(language))) {
			return null;
		}
		return textsOf(language).get(declaringClass.getSimpleName() + "." + key);
	}

	/** "eng_setup.tr" gives {"eng", "setup"}; a name that is no language file gives null. */
	public static String[] analyseLanguageFile(String fileName) {
		if (fileName == null) {
			return null;
		}
		Matcher m = LANGUAGE_FILE.matcher(fileName);
		return m.matches() ? new String[] { m.group(1).toLowerCase(Locale.ROOT), m.group(2) } : null;
	}

	/** The locale of an ISO 639-2 language code, e.g. "deu" gives German; an unknown code gives a locale of that code. */
	public static synchronized Locale getLocaleFromShortcut(String iso3) {
		if (localesByIso3 == null) {
			localesByIso3 = new HashMap<>();
			for (Locale l : Locale.getAvailableLocales()) {
				String code = iso3Of(l);
				if (!code.isEmpty()) {
					localesByIso3.putIfAbsent(code, new Locale(l.getLanguage()));
				}
			}
		}
		String code = iso3.toLowerCase(Locale.ROOT);
		Locale l = localesByIso3.get(code);
		return l != null ? l : new Locale(code);
	}

	private static String iso3Of(Locale l) {
		try {
			return l == null ? "" : l.getISO3Language();
		} catch (MissingResourceException e) {
			return "";
		}
	}

	/**
	 * The texts of the language, read on first use. Nothing is kept while reading is off or no
	 * directory is set, so a later call with reading allowed still reads them.
	 */
	private static Map<String, String> textsOf(Locale language) {
		String iso3 = iso3Of(language);
		Map<String, String> read = texts.get(iso3);
		if (read != null) {
			return read;
		}
		File baseDir = ApplicationInfoObject.getInstance().getLanguageResourceDirectory();
		if (iso3.isEmpty() || !StaticContext.READ_LANGUAGE_RESOURCES || Env.TEST_RUN || baseDir == null) {
			return Map.of();
		}
		read = readDir(new File(baseDir, iso3));
		texts.put(iso3, read);
		return read;
	}

	private static Map<String, String> readDir(File dir) {
		Map<String, String> read = new HashMap<>();
		File[] files = dir.listFiles((d, name) -> name.endsWith(".tr"));
		if (files == null) {
			log.info("No language resources in " + dir.getAbsolutePath());
			return read;
		}
		Arrays.sort(files);
		for (File f : files) {
			Properties p = new Properties();
			try (Reader r = new InputStreamReader(Files.newInputStream(f.toPath()), StandardCharsets.UTF_8)) {
				p.load(r);
			} catch (IOException | IllegalArgumentException e) {
				log.warn("Cannot read language file " + f.getAbsolutePath(), e);
				continue;
			}
			p.stringPropertyNames().forEach(k -> read.put(k, p.getProperty(k)));
			log.info("Read " + p.size() + " texts from " + f.getAbsolutePath());
		}
		return read;
	}
}
