package ida.base.config.database;

import tf.base.Trans;

/**
 * Texts of the database settings: the group's name.
 */
public final class DatabaseConfigTranslationKeys {

	public static final Trans DATABASE_GROUP = new Trans("DATABASE_GROUP", "Datenbank");
}
