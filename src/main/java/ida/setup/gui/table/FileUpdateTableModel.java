/*
 * Table model over a list of FileChange rows with five fixed columns: file, standard change, user
 * change, description and update operation. Columns 0 to 2 return objects rather than text so the
 * renderer can format them, and only the operation column is editable.
 */
package ida.setup.gui.table;

import ida.base.gui.tools.RowTableModel;
import ida.setup.diff.FileChange;
import ida.setup.diff.UpdateOperationEnum;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import tf.base.Trans;

public class FileUpdateTableModel extends RowTableModel<FileChange> {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Index of the operation column, shared by the table, its editor and its sorter.
	 */
	public static final  int updateOpColIdx = 4;


	/**
	 * Filled on the first call of getColNames, so the translations in effect then are kept for all
	 * later models.
	 */
	private static List<String> colNames = null;

	public static final Trans FILE = new Trans("FILE","Datei");

	public static final Trans FILE_DESC = new Trans("FILE_DESC","Was ist das?");

	public static final Trans CHANGE_TYPES = new Trans("CHANGE_TYPES","Standard-Änderungen");

	public static final Trans USER_CHANGE_TYPES = new Trans("USER_CHANGE_TYPES","Eigene Änderungen");

	public static final Trans UPDATE_OPERATION = new Trans("UPDATE_OPERATION","Updateoperation");

	private static final Trans UNKNOWN = new Trans("UNKNOWN","Unbekannt");



	/**
	 * @return the translated column names
	 */
	public static List<String> getColNames() {
		if (colNames == null) {
			colNames = new ArrayList<>(6);
			colNames.add(FILE.getTranslation());
			colNames.add(CHANGE_TYPES.getTranslation());
			colNames.add(USER_CHANGE_TYPES.getTranslation());
			colNames.add(FILE_DESC.getTranslation());
			colNames.add(UPDATE_OPERATION.getTranslation());
		}
		return colNames;
	}

	/**
	 * @param modelData
	 */
	protected FileUpdateTableModel(List<FileChange> modelData) {
		super(modelData,getColNames());
	}

	/* (non-Javadoc)
	 * @see ida.base.gui.tools.RowTableModel#isCellEditable(int, int)
	 */
	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex) {
		return columnIndex == updateOpColIdx;
	}

	/* (non-Javadoc)
	 * @see javax.swing.table.AbstractTableModel#getValueAt(int, int)
	 */
	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		FileChange fc = modelData.get(rowIndex);
		switch (columnIndex) {
		case 0:
			File f = fc.getFile();
			if (f != null) {
				return f;
			}
			// Without a file, column 0 returns the FileChange itself, which the renderer shows by
			// its descriptor's file name.
			return fc;
		case 1:
			return fc;
		case 2:
			return fc.getUserChange();
		case 3:
			String desc = fc.getDescription();
			if (desc != null) {
				return desc;
			}
			return UNKNOWN.getTranslation();
		case 4:
			UpdateOperationEnum uo = fc.getUpdateOperation();
			// A missing operation appears as the string "?".
			return uo != null ? uo : "?";
		}
		return null;
	}

	/* (non-Javadoc)
	 * @see javax.swing.table.AbstractTableModel#setValueAt(java.lang.Object, int, int)
	 */
	@Override
	public void setValueAt(Object value, int row, int col) {
		// Writes to other columns are ignored, and only enum values are stored, so the "?"
		// placeholder or any other object leaves the row unchanged.
		if (col != updateOpColIdx) {
			return;
		}

		FileChange fc = modelData.get(row);
		if (fc == null) {
			return;	
		}
		if (value instanceof UpdateOperationEnum) {
			fc.setUpdateOperation((UpdateOperationEnum) value);
		}
	}
}
