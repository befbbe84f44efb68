/*
 * Holds the four translation entries, keyed NONE, NEW_VALUE, OLD_VALUE and OWN_VALUE, that label
 * the OvertakeValueEnum constants.
 */
package ida.setup.diff;

import tf.base.Trans;

public class OvertakeValueTr {
	
	public static final Trans NONE_TR = new Trans("NONE", "Keiner");
	
	public static final Trans NEW_VALUE_TR = new Trans("NEW_VALUE", "Neuer Wert");
	
	public static final Trans OLD_VALUE_TR = new Trans("OLD_VALUE", "Alter Wert");
	
	public static final Trans OWN_VALUE_TR = new Trans("OWN_VALUE", "Eigener Wert");
}
