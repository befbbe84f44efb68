package ida.base.gui.tools;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * Table model with one object of type T per row. The model works on its own copy of the rows, so
 * removing rows hides them from the table without touching the list the caller handed in.
 *
 * @param <T> The row type
 */
public abstract class RowTableModel<T> extends AbstractTableModel {
	private static final long serialVersionUID = 1L;

	/** The rows shown, a copy of the list given to the constructor. */
	protected List<T> modelData;

	private final List<String> columnNames;

	/**
	 * @param rows     The rows (copied; null gives an empty model)
	 * @param colNames The column names, one per column
	 */
	protected RowTableModel(List<T> rows, List<String> colNames) {
		this.modelData = rows == null ? new ArrayList<>() : new ArrayList<>(rows);
		this.columnNames = new ArrayList<>(colNames);
	}

	@Override
	public int getRowCount() {
		return modelData.size();
	}

	@Override
	public int getColumnCount() {
		return columnNames.size();
	}

	@Override
	public String getColumnName(int column) {
		return columnNames.get(column);
	}

	/**
	 * @param rowIndex The model index
	 * @return The object of that row
	 */
	public T getRow(int rowIndex) {
		return modelData.get(rowIndex);
	}

	/**
	 * Removes the rows at the given model indices from this model (not from the list given to the
	 * constructor) and tells the table. Indices out of range and duplicates are skipped.
	 *
	 * @param modelIndices The model indices, in any order
	 */
	public void removeRows(int[] modelIndices) {
		int[] sorted = modelIndices.clone();
		Arrays.sort(sorted);
		// From the highest index down, so the lower indices stay valid.
		int last = -1;
		for (int i = sorted.length - 1; i >= 0; i--) {
			int idx = sorted[i];
			if (idx == last || idx < 0 || idx >= modelData.size()) {
				continue;
			}
			modelData.remove(idx);
			fireTableRowsDeleted(idx, idx);
			last = idx;
		}
	}
}
