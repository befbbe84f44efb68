package ida.properties;

import java.util.function.Function;

/**
 * A key of a property file: its name, how its text is parsed to a value and written back, and
 * its default value.
 */
public class PropertyKey {

	private final String name;
	private final Function<String, Object> parser;
	private final Function<Object, String> formatter;
	private volatile Object defaultValue;

	/**
	 * @param parser gives the value of a text, throws IllegalArgumentException for a text it
	 *            does not accept
	 * @param formatter gives the text of a value other than null
	 */
	public PropertyKey(String name, Function<String, Object> parser, Function<Object, String> formatter, Object defaultValue) {
		this.name = name;
		this.parser = parser;
		this.formatter = formatter;
		this.defaultValue = defaultValue;
	}

	/** A key whose value is its text. */
	public PropertyKey(String name, String defaultValue) {
		this(name, text -> text, Object::toString, defaultValue);
	}

	public String getName() {
		return name;
	}

	public Object parse(String text) {
		return parser.apply(text);
	}

	/** The text of a value, "" for null. */
	public String format(Object value) {
		return value == null ? "" : formatter.apply(value);
	}

	public Object getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(Object defaultValue) {
		this.defaultValue = defaultValue;
	}

	@Override
	public String toString() {
		return name;
	}
}
