package ida.config.general;

import ida.properties.PropertyKey;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * The keys of general.properties.
 */
public final class VRCKeys {

	private static final List<String> ISO_LANGUAGES = Arrays.asList(Locale.getISOLanguages());
	private static final List<String> ISO_COUNTRIES = Arrays.asList(Locale.getISOCountries());

	/** The language of the texts, a Locale written as "de", "en" or "de_AT". */
	public static final PropertyKey LANGUAGE = new PropertyKey("LANGUAGE", VRCKeys::parseLocale, Locale.GERMAN);
	/** "firebird" or "sqlite". */
	public static final PropertyKey DB_TYPE = new PropertyKey("DB_TYPE", "sqlite");
	public static final PropertyKey NEW_OBJECT_PREFIX = new PropertyKey("NEW_OBJECT_PREFIX", null);
	public static final PropertyKey AUTOSAVE_MINUTES = new PropertyKey("AUTOSAVE_MINUTES", null);
	public static final PropertyKey CHECK_FOR_UPDATES = new PropertyKey("CHECK_FOR_UPDATES", null);

	/** "language" or "language_COUNTRY" with ISO codes; anything else is refused. */
	private static Locale parseLocale(String text) {
		String[] parts = text.trim().split("_", -1);
		Locale locale = new Locale(parts[0], parts.length > 1 ? parts[1] : "");
		if (parts.length > 2 || !ISO_LANGUAGES.contains(locale.getLanguage())
				|| (parts.length == 2 && !ISO_COUNTRIES.contains(locale.getCountry()))) {
			throw new IllegalArgumentException("not a language: '" + text + "'");
		}
		return locale;
	}
}
