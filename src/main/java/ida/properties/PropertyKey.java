package ida.properties;

import java.util.function.Function;

/**
 * A key of a property file: its name, how its text is parsed to a value, and its default value.
 */
public class PropertyKey {

	private final String name;
	private final Function<String, Object> parser;
	private volatile Object defaultValue;

	/**
	 * @param parser gives the value of a text, throws IllegalArgumentException for a text it
	 *            does not accept
	 */
	public PropertyKey(String name, Function<String, Object> parser, Object defaultValue) {
		this.name = name;
		this.parser = parser;
		this.defaultValue = defaultValue;
	}

	/** A key whose value is its text. */
	public PropertyKey(String name, String defaultValue) {
		this(name, text -> text, defaultValue);
	}

	public String getName() {
		return name;
	}

	public Object parse(String text) {
		return parser.apply(text);
	}

	public Object getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(Object defaultValue) {
		this.defaultValue = defaultValue;
	}
}
