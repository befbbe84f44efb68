/*
 * Keeps a property group's keys by name in declaration order and the values last loaded for them;
 * getValue answers from the loaded values, else the key's default. Each load swaps in a fresh
 * unmodifiable copy, so readers never see a half-filled map.
 */
package ida.properties;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Base of the property group definitions: holds the file name, the keys and the loaded values.
 */
public abstract class AbstractPropertyGroupDefinition implements PropertyGroupDefinition {

	private final String fileName;
	private final Map<String, PropertyKey> keyMap = new LinkedHashMap<>();
	private volatile Map<String, Object> loadedValues = Collections.emptyMap();

	protected AbstractPropertyGroupDefinition(String fileName, PropertyKey... keys) {
		this.fileName = fileName;
		for (PropertyKey key : keys) {
			keyMap.put(key.getName(), key);
		}
	}

	@Override
	public String getFileName() {
		return fileName;
	}

	@Override
	public Map<String, PropertyKey> getPropertyKeyMap() {
		return Collections.unmodifiableMap(keyMap);
	}

	@Override
	public void setLoadedValues(Map<String, Object> values) {
		loadedValues = Collections.unmodifiableMap(new HashMap<>(values));
	}

	@Override
	public Object getValue(PropertyKey key) {
		// An identity check, so a key that only shares a name with one of this group is rejected
		// as well.
		if (keyMap.get(key.getName()) != key) {
			throw new IllegalArgumentException(key.getName() + " is no key of " + fileName);
		}
		Map<String, Object> values = loadedValues;
		// containsKey keeps a loaded null as null instead of falling back to the default.
		return values.containsKey(key.getName()) ? values.get(key.getName()) : key.getDefaultValue();
	}
}
