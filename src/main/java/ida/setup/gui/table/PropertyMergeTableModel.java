/*
 * Table model in which each row is one PropertyDiff and the columns are file, key, old, new, own
 * and final value; a table can show only the first few of them. Only the final value column can be
 * written, and only when editing is enabled.
 */
package ida.setup.gui.table;

import ida.base.gui.tools.RowTableModel;
import ida.setup.diff.PropertyDiff;

import java.util.ArrayList;
import java.util.List;

import tf.base.Trans;

public class PropertyMergeTableModel extends RowTableModel<PropertyDiff> {
	private static final long serialVersionUID = 1L;

	/**
	 * Translated once on the first call and reused afterwards.
	 */
	private static List<String> colNamesFull = null;

	/**
	 * Model index of the final value column, the only editable one.
	 */
	public static final int overtakeOpColIdx = 5;
	public static final Trans FILE = new Trans("FILE", "Datei");
	public static final Trans KEY = new Trans("KEY", "Schlüssel");
	public static final Trans OLD_VALUE = new Trans("OLD_VALUE", "Alter Wert");
	public static final Trans NEW_VALUE = new Trans("NEW_VALUE", "Neuer Wert");
	public static final Trans OWN_VALUE = new Trans("OWN_VALUE", "Eigener Wert");
	public static final Trans OVERTAKE = new Trans("OVERTAKE", "Wert nach Update");

	public static List<String> getColNamesFull() {
		if (colNamesFull == null) {
			colNamesFull = new ArrayList<>(6);
			colNamesFull.add(FILE.getTranslation());
			colNamesFull.add(KEY.getTranslation());
			colNamesFull.add(OLD_VALUE.getTranslation());
			colNamesFull.add(NEW_VALUE.getTranslation());
			colNamesFull.add(OWN_VALUE.getTranslation());
			colNamesFull.add(OVERTAKE.getTranslation());
		}
		return colNamesFull;
	}

	/**
	 * streamlines columns
	 * 
	 * @param till = e.g. 2 -> Datei+Key only, 4 -> Datei+Key+old+new
	 * @return translated strings
	 */
	public static List<String> getColNames(int till) {
		// till must lie between 0 and 6. For example, till 4 gives file, key, old and new, and a
		// value above 6 throws IndexOutOfBoundsException.
		List<String> colNames = new ArrayList<>(till);
		for (int i = 0; i < till; i++) {
			colNames.add(getColNamesFull().get(i));
		}
		return colNames;
	}

	private final boolean canEdit;

	protected PropertyMergeTableModel(List<PropertyDiff> propertyDiffs, int till, boolean canEdit) {
		super(propertyDiffs, getColNames(till));
		this.canEdit = canEdit;
	}

	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex) {
		return canEdit && columnIndex == overtakeOpColIdx;
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		PropertyDiff pd = modelData.get(rowIndex);
		switch (columnIndex) {
		case 0:
			// Returns the whole diff so that the renderer and the sorter's column 0 comparator can
			// read both its file and its conflict flag.
			return pd;
		case 1:
			return pd.getKey();
		case 2:
			return pd.getOldValue();
		case 3:
			return pd.getNewValue();
		case 4:
			return pd.getOwnValue();
		case 5:
			return pd.getFinalValue();
		default:
			break;
		}
		return null;
	}

	@Override
	public void setValueAt(Object value, int row, int col) {
		if (col == overtakeOpColIdx && canEdit) {
			PropertyDiff pd = modelData.get(row);
			if (pd == null) {
				return;
			}
			// Non-String values are ignored, and null or the offered NO_ENTRY text (PropertyDiff's
			// stand-in for a missing value) clears the final value. No table event is fired here.
			if (value == null || value instanceof String) {
				// For example, choosing the NO_ENTRY text stores null, while any other string is
				// stored unchanged.
				pd.setFinalValue(PropertyMergeTableCellRenderer.NO_ENTRY.getTranslation().equals(value) ? null : (String) value);
			}
		}
	}
}
