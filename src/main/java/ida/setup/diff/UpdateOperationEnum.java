/*
 * Lists the update operations a file change can receive; each constant wraps a translation entry
 * whose text both getTranslation and toString return.
 */
package ida.setup.diff;

import tf.base.Trans;

/**
 * unterschiedliche Update-Operationen für eine Datei
 *
 */
public enum UpdateOperationEnum {
	MANUAL_PROPERTY_SYNCHRONISATION(UpdateOperationTr.MANUAL_SYNCHRO_TR),
	AUTOMATIC_PROPERTY_SYNCHRONISATION(UpdateOperationTr.AUTO_SYNCHRO_TR),	
	NONE(UpdateOperationTr.NONE_TR),
	FULL_UPDATE(UpdateOperationTr.FULL_UPDATE_TR);
	
	private final Trans tr;
	
	public String getTranslation() {
		return tr.getTranslation();
	}
	
	@Override
	public String toString() {
		return tr.getTranslation();
	}
		
	private UpdateOperationEnum(Trans tr) {
		this.tr = tr;
	}
}
