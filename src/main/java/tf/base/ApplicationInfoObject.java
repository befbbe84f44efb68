package tf.base;

import java.io.File;
import java.util.Locale;

/**
 * Facts about the running application that the base classes need: where the language files
 * are, which languages are in use, and the application's main class.
 */
public class ApplicationInfoObject {
	private static final ApplicationInfoObject INSTANCE = new ApplicationInfoObject();

	private File languageResourceDirectory;
	private Locale defaultLanguage = Locale.getDefault();
	private Locale currentLanguage;
	private Locale logLanguage = Locale.GERMAN;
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

	public Locale getDefaultLanguage() {
		return defaultLanguage;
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

	public Locale getLogLanguage() {
		return logLanguage;
	}

	public void setLogLanguage(Locale logLanguage) {
		this.logLanguage = logLanguage;
	}

	public boolean isReadLanguageResources() {
		return readLanguageResources;
	}

	public void setReadLanguageResources(boolean readLanguageResources) {
		this.readLanguageResources = readLanguageResources;
	}

	public Class<?> getDefaultClass() {
		return defaultClass;
	}

	public void setDefaultClass(Class<?> defaultClass) {
		this.defaultClass = defaultClass;
	}
}
