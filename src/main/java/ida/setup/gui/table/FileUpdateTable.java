/*
 * Shows a list of FileChange rows in a sortable table where each row's update operation can be
 * chosen, either for one row through a combo-box cell editor or for several selected rows at once
 * through the popup menu. The table model supplies the cell values, the shared cell renderer
 * colors and decorates them, and the row sorter orders rows by standard change and then by
 * operation. Each accepted edit, from the editor or from the group menu action, fires an
 * "updateOperation" property change with null old and new values. Listeners added through
 * addUpdateOperationChangeListener must therefore read the new state from the model. Popup entries
 * are rebuilt from the current selection each time the popup is prepared.
 */
package ida.setup.gui.table;

import ida.base.IDAIcons;
import ida.base.gui.basement.WindowTools;
import ida.setup.diff.FileChange;
import ida.setup.diff.FileChangeDescriptor;
import ida.setup.diff.PropertyDiff;
import ida.setup.diff.UpdateOperationEnum;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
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
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.SwingConstants;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

import tf.base.Trans;

public class FileUpdateTable extends UpdateTable {
	private static final long serialVersionUID = 1L;

	/**
	 * Menu label pattern; the %s receives the operation passed to getTranslation in
	 * initPopupActions.
	 */
	private static final Trans UPDATE_OPERATION = new Trans("UPDATE_OPERATION","Updateoperation: %s");

	public static final Trans DETAIL_VIEW = new Trans("DETAIL_VIEW","Detailansicht: %s");

	/**
	 * Window title of the property diff view; the %s is the file name of the change being shown.
	 */
	private static final Trans FILE_DIFFS = new Trans("FILE_DIFFS","Detailübersicht für Update der Werte in '%s'");

	/**
	 * The single property name under which operation events are fired and listeners are
	 * registered.
	 */
	private static final String UPDATE_OPERATION_PROPERTY_KEY = "updateOperation";
	
	public static final Trans DIFFERENCES = new Trans("DIFFERENCES","Unterschiede");
	
	/**
	 * Listener list for operation edits, kept apart from the component's own bound-property
	 * listeners; only the editor listener and OperationToGroupListener fire into it.
	 */
	private final PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);
	
	
	/**
	 * @param data
	 */
	public FileUpdateTable(List<FileChange> data) {
		super(new FileUpdateTableModel(data));
		final FileUpdateTableCellRenderer tr = new FileUpdateTableCellRenderer(null);
		// Columns 0 to 2 share one renderer that shows the eye icon left of the text, overriding
		// the renderer's right-aligned default; column 3 gets a renderer without an icon.
		final FileUpdateTableCellRenderer trEye = new FileUpdateTableCellRenderer(IDAIcons.getIconLED("eye"));
		trEye.setHorizontalAlignment(SwingConstants.LEFT);
		trEye.setHorizontalTextPosition(SwingConstants.RIGHT);
		final FileUpdateTableCellRenderer trArrow = new FileUpdateTableCellRenderer(IDAIcons.getIcon("checkBoxArrow.png"));
		this.getColumnModel().getColumn(0).setCellRenderer(trEye);
		this.getColumnModel().getColumn(1).setCellRenderer(trEye);
		this.getColumnModel().getColumn(2).setCellRenderer(trEye);
		this.getColumnModel().getColumn(3).setCellRenderer(tr);
		// The operation column shows an arrow icon and is edited through a combo box limited to
		// each row's allowed operations.
		TableColumn updateColumn = this.getColumnModel().getColumn(FileUpdateTableModel.updateOpColIdx);
		updateColumn.setCellRenderer(trArrow);
		UpdateOperationCellEditor cellEditor = new UpdateOperationCellEditor();
		updateColumn.setCellEditor(cellEditor);
		cellEditor.addCellEditorListener(new CellEditorListener() {
			/* (non-Javadoc)
			 * @see javax.swing.event.CellEditorListener#editingStopped(javax.swing.event.ChangeEvent)
			 */
			@Override
			public void editingStopped(ChangeEvent e) {
				// Old and new value are both null, which PropertyChangeSupport still delivers,
				// whereas equal non-null values would be suppressed; the event only signals that
				// some row changed.
				FileUpdateTable.this.propertyChangeSupport.firePropertyChange(UPDATE_OPERATION_PROPERTY_KEY,null,null);
			}
			/* (non-Javadoc)
			 * @see javax.swing.event.CellEditorListener#editingCanceled(javax.swing.event.ChangeEvent)
			 */
			@Override
			public void editingCanceled(ChangeEvent e) {
				// intentionally left empty
			}
		});
		
		this.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		
		TableRowSorter<TableModel> rowSorter = new TableRowSorter<>(this.getModel());
		this.setRowSorter(rowSorter);
		// Columns 1 and 2 hold FileChange objects, and column 2 may hold null, so they are ordered
		// by FileChange.compareTo rather than as strings.
		rowSorter.setComparator(1, new FileChangeComparator());
		rowSorter.setComparator(2, new FileChangeComparator());
		// Initial order is column 1 descending, with ties broken by operation ordinal ascending.
		rowSorter.setSortKeys(List.of(new RowSorter.SortKey(1, SortOrder.DESCENDING),new RowSorter.SortKey(FileUpdateTableModel.updateOpColIdx, SortOrder.ASCENDING)));
		rowSorter.setComparator(FileUpdateTableModel.updateOpColIdx, (UpdateOperationEnum diff1, UpdateOperationEnum diff2)->Objects.compare(diff1, diff2, Comparator.<UpdateOperationEnum,Integer> comparing(Enum::ordinal)));
		rowSorter.sort();
		
		this.add(this.getTablePopup());
	}




	/**
	 * Treats null as greater than any FileChange, so rows without a user change come last in
	 * ascending order and first in descending order; non-null values keep their natural order.
	 */
	private static class FileChangeComparator implements Comparator<FileChange>{

		/* (non-Javadoc)
		 * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
		 */
		@Override
		public int compare(FileChange o1, FileChange o2) {
			if (o1 == null) {
				if (o2 == null) {
					return 0;
				}
				return 1;
			}
			if (o2 == null) {
				return -1;
			}
			return o1.compareTo(o2);
		}
		
	}


	@Override
	protected void initPopupActions() {

		// The popup is cleared each time because its items depend on the rows selected at that
		// moment.
		getTablePopup().removeAll();

		// Union of the allowed operations over all selected rows; e.g. rows allowing {A,B} and
		// {B,C} yield three items A, B and C, in no fixed order.
		final Set<UpdateOperationEnum> operations = new HashSet<>();
		int[] sel = this.getSelectedRows();
		for (int rowIdx : sel) {
			int modelIdx = this.convertRowIndexToModel(rowIdx);
			FileChange fc = this.getModel().getRow(modelIdx);
			UpdateOperationEnum[] allowed = fc.getAllowedOperations();
			Collections.addAll(operations, allowed);
		}

		for (UpdateOperationEnum uo : operations) {
			JMenuItem mi = new JMenuItem(UPDATE_OPERATION.getTranslation(uo));
			// The listener keeps these view indices and later applies the operation only to rows
			// that allow it.
			mi.addActionListener(new OperationToGroupListener(sel,uo));
			getTablePopup().add(mi);	
		}

		JMenuItem mi = new JMenuItem(REMOVE_SELECTED.getTranslation());
		mi.addActionListener( e -> this.removeSelected());
		getTablePopup().add(mi);

		// Detail entries refer to the first selected row only; without a selection the menu ends
		// after the remove item.
		FileChange fc = getCurrentFileChange();
		if (fc == null) {
			return;
		}

		// One entry per available view: each file version that exists, plus standard and own
		// property diffs when their lists are non-empty.
		Set<Trans> dvActions = new HashSet<>();
		
		if (fc.getOldFile() != null) {
			dvActions.add(FileChangeDescriptor.OLD_FILE);
		}
		if (fc.getNewFile() != null) {
			dvActions.add(FileChangeDescriptor.NEW_FILE);
		}
		if (fc.getOwnFile() != null) {
			dvActions.add(FileChangeDescriptor.OWN_FILE);
		}
		
		List<PropertyDiff> diffs = fc.getPropertyDiffs();
		if (diffs != null && !diffs.isEmpty()) {
			dvActions.add(FileUpdateTableModel.CHANGE_TYPES);
		}
		
		FileChange userChange = fc.getUserChange();
		if (userChange != null) {
			diffs = userChange.getPropertyDiffs();
			if (diffs != null && !diffs.isEmpty()) { 
				dvActions.add(FileUpdateTableModel.USER_CHANGE_TYPES);
			}
		}

		for (Trans tr : dvActions) {
			JMenuItem detailItem = new JMenuItem(DETAIL_VIEW.getTranslation(tr.getTranslation()));
			detailItem.addActionListener( e -> detailView(tr, null));
			getTablePopup().add(detailItem);
		}
		
	}


	private class OperationToGroupListener implements ActionListener {

		/**
		 * View indices captured when the popup was built; they are converted to model indices when
		 * the action runs.
		 */
		private final int[] viewIdxRows;
		private final UpdateOperationEnum operation;

		/**
		 * @param viewIdxRows selected rows in view coordinates
		 * @param operation operation to apply where allowed
		 */
		public OperationToGroupListener(int[] viewIdxRows, UpdateOperationEnum operation) {
			this.viewIdxRows = viewIdxRows;
			this.operation = operation;
		}

		/* (non-Javadoc)
		 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
		 */
		@Override
		public void actionPerformed(ActionEvent e) {
			// Rows whose allowed operations lack the chosen one stay unchanged; choosing B for
			// rows allowing {A,B} and {C} sets only the first.
			for (int rowIdx : viewIdxRows) {
				final int modelIdx = convertRowIndexToModel(rowIdx);
				FileChange fc = getModel().getRow(modelIdx);
				final UpdateOperationEnum[] allowed = fc.getAllowedOperations();
				for (final UpdateOperationEnum op : allowed) {
					if (op == operation) {
						getModel().setValueAt(operation, modelIdx, FileUpdateTableModel.updateOpColIdx);
						break;
					}
				}
				repaint();
			}
			// One event for the whole group, fired even when no row was changed.
			propertyChangeSupport.firePropertyChange(UPDATE_OPERATION_PROPERTY_KEY, null, null);
		}

	}

	@Override
	protected FileChange getCurrentFileChange() {
		// getSelectedRow gives the lowest selected view row, or -1 when nothing is selected.
		int row = this.getSelectedRow();
		if (row == -1) {
			return null;
		}
		// The view index must pass through the row sorter before the model is read.
		int modelIdx = this.convertRowIndexToModel(row);
		if (modelIdx == -1) {
			return null;
		}
		return this.getModel().getRow(modelIdx);
	}

	@Override
	protected void detailView(Point p) {
		// Column 0 opens a view of all files of the row; every other column shows the property
		// differences.
		int col = getSelectedColumn();
		if (col == 0) {
			super.detailView(FileChangeDescriptor.ALL_FILES,p);
			return;
		}
		detailView(DIFFERENCES,p);
	}



	@Override
	protected boolean detailView(Trans tr, Point p) {
		// The superclass gets the first chance. DIFFERENCES and the two change columns are handled
		// here, and any other unhandled entry returns false.
		boolean done = super.detailView(tr,p);
		if (done) {
			return true;
		}
		FileChange fc = getCurrentFileChange();
		// The own changes are the user change's diffs: old against own value, in four columns.
		boolean user = tr == FileUpdateTableModel.USER_CHANGE_TYPES;
		if (user) {
			fc = fc.getUserChange();
		}
		if (tr == DIFFERENCES || tr == FileUpdateTableModel.CHANGE_TYPES || user) {
			List<PropertyDiff> l = fc.getPropertyDiffs();
			// A change without a diff list whose descriptor is XML is shown in the XML diff viewer
			// instead of a property table.
			if (l == null && fc.getDescriptor().isXml()) {
				new XMLDiffViewer().showDiffs(fc,WindowTools.getWindowOf(this));
				return true;
			}
			// The standard diff table gets six columns; the last argument is whether the shown
			// change's operation is MANUAL_PROPERTY_SYNCHRONISATION.
			PropertyMergeTable table = new PropertyMergeTable(l,user ? 4 : 6,fc.getUpdateOperation() == UpdateOperationEnum.MANUAL_PROPERTY_SYNCHRONISATION);
			WindowTools.showWindow(WindowTools.getWindowOf(this), FILE_DIFFS.getTranslation(fc.getDescriptor().getFileName()), table, 500);
			return true;
		}

		// Any entry that is neither handled by the superclass nor one of the three diff views is
		// reported as unhandled.
		return false;
	}




	/**
	 * Combo-box editor whose choices are replaced for every row that starts editing.
	 */
	private class UpdateOperationCellEditor extends DefaultCellEditor {

		private static final long serialVersionUID = 1L;

		public UpdateOperationCellEditor() {
			super(new JComboBox<UpdateOperationEnum>());
		}

		/* (non-Javadoc)
		 * @see javax.swing.DefaultCellEditor#getTableCellEditorComponent(javax.swing.JTable, java.lang.Object, boolean, int, int)
		 */
		@SuppressWarnings("unchecked")
		@Override
		public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
			JComboBox<UpdateOperationEnum> cb = (JComboBox<UpdateOperationEnum>) super.getTableCellEditorComponent(table, value, isSelected, row, column);
			// The row is a view index and is converted before the model row is looked up.
			FileChange fc = getModel().getRow(table.convertRowIndexToModel(row));
			// A fresh combo model per edit limits the choices to this row's allowed operations.
			cb.setModel(new DefaultComboBoxModel<UpdateOperationEnum>(fc.getAllowedOperations()));
			// The "?" placeholder for a missing operation is not an enum value, so nothing is
			// preselected then.
			if (value instanceof UpdateOperationEnum) {
				cb.setSelectedItem(value);
			}
			return cb;
		}

	}


	@Override
	public FileUpdateTableModel getModel() {
		// Narrows the return type so callers reach getRow without a cast; the constructor installs
		// a FileUpdateTableModel.
		return (FileUpdateTableModel) super.getModel();
	}
	
	/**
	 * @param listener notified when the update operation of a row was edited
	 */
	public void addUpdateOperationChangeListener(PropertyChangeListener listener) {
		// Events carry null values, so the listener has to read the changed operation from the
		// model.
		propertyChangeSupport.addPropertyChangeListener(UPDATE_OPERATION_PROPERTY_KEY,listener);
	}
}
