package ida.properties;

import java.util.Map;

/**
 * A group of settings kept in one property file: the file's name, the keys it may hold and the
 * values last loaded from it.
 */
public interface PropertyGroupDefinition {

	/** The name of the file in the config folder, e.g. "general.properties". */
	String getFileName();

	/** The keys of the group by name. */
	Map<String, PropertyKey> getPropertyKeyMap();

	/** Replaces the loaded values (key name to parsed value, null allowed). */
	void setLoadedValues(Map<String, Object> values);

	/** The loaded value of a key of this group, else its default value. */
	Object getValue(PropertyKey key);
}
