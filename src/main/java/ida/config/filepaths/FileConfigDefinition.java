/*
 * Holds the single definition of filePaths.properties with three keys; it is reached only through
 * getInstance because the constructor is private.
 */
package ida.config.filepaths;

import ida.properties.AbstractPropertyGroupDefinition;
import ida.properties.PropertyKey;

/**
 * The definition of filePaths.properties.
 */
public class FileConfigDefinition extends AbstractPropertyGroupDefinition {

	private static final FileConfigDefinition INSTANCE = new FileConfigDefinition();

	private FileConfigDefinition() {
		// Each default is null, which is written as an empty value when the missing file is
		// created.
		super("filePaths.properties",
				new PropertyKey("PHOTO_DIR", null), new PropertyKey("EXPORT_DIR", null), new PropertyKey("BACKUP_DIR", null));
	}

	public static FileConfigDefinition getInstance() {
		return INSTANCE;
	}
}
