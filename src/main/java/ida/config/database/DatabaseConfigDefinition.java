/*
 * Holds the single definition of database.properties: the file name and the three keys that
 * PropertyKeyVerification reads from the main config folder.
 */
package ida.config.database;

import ida.properties.AbstractPropertyGroupDefinition;
import ida.properties.PropertyKey;

/**
 * The definition of database.properties (also the name of firebird/database.properties).
 */
public class DatabaseConfigDefinition extends AbstractPropertyGroupDefinition {

	private static final DatabaseConfigDefinition INSTANCE = new DatabaseConfigDefinition();

	private DatabaseConfigDefinition() {
		// No key has a default, so when a missing file is written with the defaults, each key gets
		// an empty value.
		super("database.properties",
				new PropertyKey("DATABASE_URL", null), new PropertyKey("DATABASE_USER", null), new PropertyKey("DB_PATH", null));
	}

	public static DatabaseConfigDefinition getInstance() {
		return INSTANCE;
	}
}
