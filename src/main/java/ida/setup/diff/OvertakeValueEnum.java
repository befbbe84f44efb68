/*
 * Four constants, OLD_VALUE, NEW_VALUE, OWN_VALUE and NONE, each holding a Trans from
 * OvertakeValueTr; getTranslation and toString both return its text.
 */
package ida.setup.diff;

import tf.base.Trans;

public enum OvertakeValueEnum {
	OLD_VALUE(OvertakeValueTr.OLD_VALUE_TR),
	NEW_VALUE(OvertakeValueTr.NEW_VALUE_TR),
	OWN_VALUE(OvertakeValueTr.OWN_VALUE_TR),
	NONE(OvertakeValueTr.NONE_TR);
	
	private final Trans tr;
	
	public String getTranslation(){
		return tr.getTranslation();
	}

	@Override
	public String toString(){
		return tr.getTranslation();
	}
	
	OvertakeValueEnum(Trans tr){
		this.tr = tr;
	}
}
