package ida.config;

import ida.base.StaticContext;
import ida.base.io.PropertyIO;
import ida.core.ConfigFolderInfo;
import ida.properties.PropertyGroupDefinition;
import ida.properties.PropertyKey;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Loads the property files of groups from the main config folder and checks their keys and
 * values against the groups' definitions.
 */
public class PropertyKeyVerification {
	private static final Logger log = Logger.getLogger(PropertyKeyVerification.class);

	/**
	 * Loads each group's file into its definition. Unknown keys and values that do not parse are
	 * logged; such values, like missing keys, fall back to the defaults. A missing file is written
	 * with the defaults if StaticContext.CREATE_STD_PROPERTY_FILES_WHEN_MISSING is set.
	 *
	 * @throws UncheckedIOException when an existing file cannot be read
	 */
	public static void verifyKeyGroup(PropertyGroupDefinition[] definitions) {
		File configDir = ConfigFolderInfo.getMainConfigFolderInfo().getConfigDir();
		for (PropertyGroupDefinition definition : definitions) {
			definition.setLoadedValues(Map.of());
			if (configDir == null) {
				log.warn("no config folder known, defaults used for " + definition.getFileName());
				continue;
			}
			File file = new File(configDir, definition.getFileName());
			if (!file.exists()) {
				handleMissingFile(definition, file);
				continue;
			}
			Properties props = new PropertyIO().readPropertyFile(file);
			if (props == null) {
				throw new UncheckedIOException(new IOException("cannot read config file " + file.getAbsolutePath()));
			}
			definition.setLoadedValues(parseValues(definition, props, file));
		}
	}

	private static Map<String, Object> parseValues(PropertyGroupDefinition definition, Properties props, File file) {
		Map<String, Object> values = new HashMap<>();
		for (String name : props.stringPropertyNames()) {
			PropertyKey key = definition.getPropertyKeyMap().get(name);
			if (key == null) {
				log.warn("unknown key " + name + " in " + file.getAbsolutePath());
				continue;
			}
			try {
				values.put(name, key.parse(props.getProperty(name)));
			} catch (IllegalArgumentException e) {
				log.warn("value of " + name + " in " + file.getAbsolutePath() + " not valid, default used: " + e.getMessage());
			}
		}
		return values;
	}

	private static void handleMissingFile(PropertyGroupDefinition definition, File file) {
		if (!StaticContext.CREATE_STD_PROPERTY_FILES_WHEN_MISSING) {
			log.info(file.getAbsolutePath() + " not found, defaults used");
			return;
		}
		Properties defaults = new Properties();
		definition.getPropertyKeyMap().values().forEach(key -> defaults.setProperty(key.getName(), Objects.toString(key.getDefaultValue(), "")));
		try {
			new PropertyIO().writePropertyFile(file, defaults);
			log.info(file.getAbsolutePath() + " not found, written with the defaults");
		} catch (IOException e) {
			log.warn(file.getAbsolutePath() + " not found and cannot be written, defaults used", e);
		}
	}
}
