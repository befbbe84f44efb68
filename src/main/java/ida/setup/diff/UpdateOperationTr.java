/*
 * Holds the translation entries for the update operation labels, each built from an identifier and
 * a German text, and wrapped by UpdateOperationEnum.
 */
package ida.setup.diff;

import tf.base.Trans;

public interface UpdateOperationTr {
	public static final Trans NONE_TR = new Trans("NONE","Kein Update");
	public static final Trans AUTO_SYNCHRO_TR = new Trans("AUTO_SYNCHRO","Automatische Synchronisation");
	public static final Trans MANUAL_SYNCHRO_TR = new Trans("MANUAL_SYNCHRO","Manuelle Synchronisation");
	public static final Trans FULL_UPDATE_TR = new Trans("FULL_UPDATE","Vollständiges Update");
}
