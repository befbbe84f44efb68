package tf.base;

import java.lang.StackWalker.StackFrame;
import java.util.IllegalFormatException;

import org.apache.log4j.Logger;

/**
 * A translatable text: a key and its German default text, bound to the class that declares it.
 * The translation is looked up per declaring class (keys such as NONE repeat across classes with
 * other meanings); without a translation the German text is used. A Trans created with
 * translate=false (a path or URL) is always shown as given.
 */
public class Trans {
	private static final Logger log = Logger.getLogger(Trans.class);

	private static final StackWalker WALKER = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE);

	private final String key;
	private final String text;
	private final boolean translate;
	private final Class<?> declaringClass;

	public Trans(String key, String text) {
		this(key, text, true);
	}

	public Trans(String key, String text, boolean translate) {
		this.key = key;
		this.text = text;
		this.translate = translate;
		this.declaringClass = findDeclaringClass();
	}

	/** The first class on the stack outside Trans; anonymous and local classes stand for their enclosing class. */
	private static Class<?> findDeclaringClass() {
		Class<?> c = WALKER.walk(frames -> frames.map(StackFrame::getDeclaringClass)
				.filter(cl -> cl != Trans.class).findFirst().orElse(Trans.class));
		while ((c.isAnonymousClass() || c.isLocalClass()) && c.getEnclosingClass() != null) {
			c = c.getEnclosingClass();
		}
		return c;
	}

	/** The text in the current language, formatted with String.format only when args are given. */
	public String getTranslation(Object... args) {
		if (!translate) {
			return text;
		}
		return format(LanguageResources.getText(declaringClass, key), args);
	}

	/** The text in the log language (LanguageResources.logLanguage), formatted like getTranslation. */
	public String getTranslationLog(Object... args) {
		if (!translate) {
			return text;
		}
		return format(LanguageResources.getText(LanguageResources.logLanguage, declaringClass, key), args);
	}

	private String format(String translation, Object... args) {
		String t = translation != null ? translation : text;
		if (args == null || args.length == 0 || t == null) {
			return t;
		}
		try {
			return String.format(t, args);
		} catch (IllegalFormatException e) {
			// A translation with broken placeholders must not break the caller: fall back to German.
			log.warn("Cannot format text of " + declaringClass.getSimpleName() + "." + key + ": " + e.getMessage());
			return String.format(text, args);
		}
	}

	/** The translation: table cells show a Trans given as value (PropertyMergeTableCellRenderer.NO_ENTRY) by it. */
	@Override
	public String toString() {
		return getTranslation();
	}
}
