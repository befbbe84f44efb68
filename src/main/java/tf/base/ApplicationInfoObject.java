package tf.base;

import java.io.File;
import java.util.Locale;

/**
 * Facts about the running application: where the language files are and which language is in
 * use (read by LanguageResources); the log language, the read flag and the main class are only
 * recorded as the setup sets them.
 */
public class ApplicationInfoObject {
	private static final ApplicationInfoObject INSTANCE = new ApplicationInfoObject();

	private File languageResourceDirectory;
	private Locale defaultLanguage = Locale.getDefault();
	private Locale currentLanguage;
	private Locale logLanguage;
	private boolean readLanguageResources;
	private Class<?> defaultClass;

	private ApplicationInfoObject() {
	}

	public static ApplicationInfoObject getInstance() {
		return INSTANCE;
	}

	public File getLanguageResourceDirectory() {
		return languageResourceDirectory;
	}

	public void setLanguageResourceDirectory(File languageResourceDirectory) {
		this.languageResourceDirectory = languageResourceDirectory;
	}

	public void setDefaultLanguage(Locale defaultLanguage) {
		this.defaultLanguage = defaultLanguage;
	}

	/** The language of the texts shown; the default language while none was set. */
	public Locale getCurrentLanguage() {
		return currentLanguage != null ? currentLanguage : defaultLanguage;
	}

	public void setCurrentLanguage(Locale currentLanguage) {
		this.currentLanguage = currentLanguage;
	}

	public void setLogLanguage(Locale logLanguage) {
		this.logLanguage = logLanguage;
	}

	public void setReadLanguageResources(boolean readLanguageResources) {
		this.readLanguageResources = readLanguageResources;
	}

	public void setDefaultClass(Class<?> defaultClass) {
		this.defaultClass = defaultClass;
	}
}
