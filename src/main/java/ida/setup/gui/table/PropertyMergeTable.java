/*
 * Shows one row per PropertyDiff in a sortable Swing table and lets the user choose the value each
 * property gets after the update. PropertyMergeTableModel supplies the cells, and
 * PropertyMergeTableCellRenderer colors each row by its conflict state. Column 5 gets a combo-box
 * editor whose choices come from the row's PropertyDiff. Rows sort with conflicts first, then by
 * file, then by key. The context menu is rebuilt before each display; it applies one overtake
 * choice to every selected row that allows it, removes selected rows from the model, or opens the
 * file comparison.
 */
package ida.setup.gui.table;

import ida.base.IDAIcons;
import ida.setup.diff.FileChange;
import ida.setup.diff.FileChangeDescriptor;
import ida.setup.diff.OvertakeValueEnum;
import ida.setup.diff.PropertyDiff;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.swing.DefaultCellEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JMenuItem;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.RowSorter.SortKey;
import javax.swing.SortOrder;
import javax.swing.SwingConstants;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

import tf.base.Trans;

public class PropertyMergeTable extends UpdateTable {
	private static final long serialVersionUID = 1L;

	/**
	 * Menu label pattern; %s receives the translated name of one overtake operation.
	 */
	private static final Trans OVERTAKE_OF = new Trans("UPDATE_OPERATION", "Übernahme von: %s");

	/**
	 * cols is the number of model columns and must lie between 0 and 6. The value column and its
	 * combo editor exist only when cols is 6, and the editor also needs canEdit.
	 */
	public PropertyMergeTable(List<PropertyDiff> list, int cols, boolean canEdit) {
		super(new PropertyMergeTableModel(list, cols, canEdit));
		PropertyMergeTableCellRenderer tr = new PropertyMergeTableCellRenderer(null);
		// The file column shows the eye icon at the left edge, with the text to its right.
		PropertyMergeTableCellRenderer trEye = new PropertyMergeTableCellRenderer(IDAIcons.getIconLED("eye"));
		trEye.setHorizontalAlignment(SwingConstants.LEFT);
		trEye.setHorizontalTextPosition(SwingConstants.RIGHT);
		PropertyMergeTableCellRenderer trArrow = new PropertyMergeTableCellRenderer(IDAIcons.getIcon("checkBoxArrow.png")); //$NON-NLS-1$
		setUpColumn(0, trEye);
		// View and model column indexes are still equal here because no column has been moved yet.
		for (int i = 1; i < getColumnCount(); i++) {
			setUpColumn(i, i == PropertyMergeTableModel.overtakeOpColIdx ? trArrow : tr);
		}

		if (getColumnCount() > PropertyMergeTableModel.overtakeOpColIdx && canEdit) {
			TableColumn overtakeColumn = getColumnModel().getColumn(PropertyMergeTableModel.overtakeOpColIdx);
			overtakeColumn.setCellEditor(new UpdateValueCellEditor());
		}
		setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

		TableRowSorter<TableModel> rowSorter = new TableRowSorter<>(getModel());
		setRowSorter(rowSorter);
		// Column 0 holds whole PropertyDiff objects. A conflict row against a non-conflict row
		// gives -1, so conflicts come first; equal conflict states fall back to comparing files,
		// and Objects.compare returns 0 for the same instance.
		rowSorter.setComparator(0, (PropertyDiff diff1, PropertyDiff diff2) -> {
			if (diff1.isConflict() && !diff2.isConflict()) {
				return -1;
			}
			if (!diff1.isConflict() && diff2.isConflict()) {
				return 1;
			}
			return Objects.compare(diff1, diff2, Comparator.comparing(PropertyDiff::getFile));
		});

		List<SortKey> sortKeys = new ArrayList<>();

		SortKey sk = new SortKey(0, SortOrder.ASCENDING);
		sortKeys.add(sk);
		// The key column breaks ties between rows with the same conflict state and file.
		SortKey sk2 = new SortKey(1, SortOrder.ASCENDING);
		sortKeys.add(sk2);
		rowSorter.setSortKeys(sortKeys);
		rowSorter.sort();

		// getTablePopup also registers the mouse listener that drives the popup and the
		// double-click, so it has to be called once here.
		add(getTablePopup());
	}

	private void setUpColumn(int colIdx, PropertyMergeTableCellRenderer cellRenderer) {
		TableColumn col = getColumnModel().getColumn(colIdx);
		if (col != null) {
			col.setCellRenderer(cellRenderer);
		}
	}

	/**
	 * Each edit refills the combo box with the allowed values of the edited row.
	 */
	private class UpdateValueCellEditor extends DefaultCellEditor {
		private static final long serialVersionUID = 1L;

		public UpdateValueCellEditor() {
			super(new JComboBox<>());
		}

		@Override
		public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row,
				int column) {
			@SuppressWarnings("unchecked")
			JComboBox<String> cb = (JComboBox<String>) super.getTableCellEditorComponent(table, value, isSelected, row,
					column);
			// Editable, so the user can also type a value that is not offered.
			cb.setEditable(true);
			// The row index is a view index, so it is converted because the sorter reorders rows.
			PropertyDiff pd = getModel().getRow(table.convertRowIndexToModel(row));
			cb.setModel(new DefaultComboBoxModel<>(pd.getAllowedOvertakeValuesResolved()));
			cb.setSelectedItem(value);
			return cb;
		}

	}

	@Override
	protected void detailView(final Point p) {
		int col = getSelectedColumn();
		// Only a double-click while view column 0, the file, is selected opens the comparison of
		// all files.
		if (col == 0) {
			detailView(FileChangeDescriptor.ALL_FILES, p);
		}
	}

	@Override
	protected void initPopupActions() {
		getTablePopup().removeAll();
		// Offers overtake operations only when the value column exists.
		boolean overtake = getColumnCount() > PropertyMergeTableModel.overtakeOpColIdx;
		if (overtake) {
			Set<OvertakeValueEnum> operations = new HashSet<>();
			int[] sel = getSelectedRows();
			// The allowed operations of all selected rows are merged into one set, so each is
			// offered once, in HashSet order.
			for (int rowIdx : sel) {
				int modelIdx = convertRowIndexToModel(rowIdx);
				PropertyDiff pd = getModel().getRow(modelIdx);
				OvertakeValueEnum[] allowed = pd.getAllowedOvertakeValues();
				Collections.addAll(operations, allowed);
			}
			for (OvertakeValueEnum ov : operations) {
				JMenuItem mi = new JMenuItem(OVERTAKE_OF.getTranslation(ov.getTranslation()));
				mi.addActionListener(new OperationToGroupListener(sel, ov));
				getTablePopup().add(mi);
			}
		}
		JMenuItem mi = new JMenuItem(REMOVE_SELECTED.getTranslation());
		mi.addActionListener(e -> removeSelected());
		getTablePopup().add(mi);

		// getSelectedRow gives the first selected row in view order, and the detail view entries
		// refer to that row.
		int row = getSelectedRow();
		if (row == -1) {
			return;
		}
		int modelRow = convertRowIndexToModel(row);

		PropertyDiff pd = getModel().getRow(modelRow);
		FileChange fc = pd.getFileChange();

		Set<Trans> dvActions = new HashSet<>();
		// without child changes, offer the view of all files
		if (fc.getChildList() == null) {
			dvActions.add(FileChangeDescriptor.ALL_FILES);
		}
		for (final Trans tr : dvActions) {
			JMenuItem mi2 = new JMenuItem(FileUpdateTable.DETAIL_VIEW.getTranslation(tr.getTranslation()));
			mi2.addActionListener(e -> detailView(tr, null));
			getTablePopup().add(mi2);
		}
	}

	@Override
	protected FileChange getCurrentFileChange() {
		// Called by UpdateTable.detailView; null means that no row is selected.
		int row = getSelectedRow();
		if (row == -1) {
			return null;
		}
		int modelIdx = convertRowIndexToModel(row);
		if (modelIdx == -1) {
			return null;
		}
		PropertyDiff pd = getModel().getRow(modelIdx);
		return pd.getFileChange();
	}

	/**
	 * Applies one operation to the rows that were selected when the menu was built. Rows whose
	 * allowed operations do not include it keep their value.
	 */
	private class OperationToGroupListener implements ActionListener {
		private final int[] viewIdxRows;
		private final OvertakeValueEnum operation;

		public OperationToGroupListener(int[] viewIdxRows, OvertakeValueEnum operation) {
			this.viewIdxRows = viewIdxRows;
			this.operation = operation;
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			for (final int rowIdx : viewIdxRows) {
				int modelIdx = convertRowIndexToModel(rowIdx);

				PropertyDiff pd = getModel().getRow(modelIdx);
				OvertakeValueEnum[] allowed = pd.getAllowedOvertakeValues();
				for (OvertakeValueEnum ov : allowed) {
					if (ov == operation) {
						// Writes go through the model's value column. The model fires no table
						// event, so repaint is needed to show the new value.
						getModel().setValueAt(pd.getOvertakeValResolved(operation), modelIdx, PropertyMergeTableModel.overtakeOpColIdx);
						break;
					}
				}
				repaint();
			}
		}

	}

	@Override
	public PropertyMergeTableModel getModel() {
		// The cast holds because the constructor installs a PropertyMergeTableModel.
		return (PropertyMergeTableModel) super.getModel();
	}

	/**
	 * Editing is restricted to model column 5, wherever the user moved it. The model additionally
	 * ignores writes when editing is disabled.
	 */
	@Override
	public boolean isCellEditable(int row, int column) {
		return convertColumnIndexToModel(column) == PropertyMergeTableModel.overtakeOpColIdx;
	}
}
