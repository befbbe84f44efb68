package ida.setup.gui.table;

import ida.base.FileOperations;
import ida.base.gui.basement.WindowTools;
import ida.base.gui.tools.RowTableModel;
import ida.setup.diff.FileChange;
import ida.setup.diff.FileChangeDescriptor;

import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.JPopupMenu;
import javax.swing.JTable;

import tf.base.Trans;

/**
 * Base class for update tables. Subclasses supply the detail view, the current file change and the
 * popup entries.
 */
public abstract class UpdateTable extends JTable {
	public static final Trans REMOVE_SELECTED = new Trans("REMOVE_SELECTED", "Selektierte Zeilen ausblenden");

	private static final long serialVersionUID = 1L;

	/**
	 * @param fv A file viewer
	 */
	protected void showFileViewer(FileViewer fv) {
		// The viewer fills the screen from the top-left corner. restoreDefaults runs after it is
		// visible.
		fv.setSize(Toolkit.getDefaultToolkit().getScreenSize());
		fv.setLocation(0, 0);
		fv.setVisible(true);
		fv.restoreDefaults();
	}

	/**
	 * Show single file
	 * 
	 * @param f The file to show
	 * @param p The popup position
	 */
	protected void showFile(File f, Point p) {
		// Order matters: open with the system, then edit with the system. Binary files are never
		// shown internally; anything else goes to the internal viewer.
		if (FileViewer.openWithSystem(f)) {
			FileOperations.openOrEditFile(f);
			return;
		}
		if (FileViewer.editWithSystem(f)) {
			FileOperations.editOrOpenFile(f);
			return;
		}
		if (FileViewer.isBinFile(f)) {
			return;
		}
		Window parent = WindowTools.getWindowOf(this);
		FileViewer fv = new FileViewer(parent, f);
		showFileViewer(fv);
	}

	/**
	 * @param p The popup position
	 * @param fc The file change
	 */
	protected void showFilesCompare(Point p, FileChange fc) {
		// Insertion order keeps old, new and own in that order. Missing files are left out.
		LinkedHashMap<String, File> all = new LinkedHashMap<>();
		if (fc.getOldFile() != null) {
			all.put(FileChangeDescriptor.OLD_FILE.getTranslation(), fc.getOldFile());
		}
		if (fc.getNewFile() != null) {
			all.put(FileChangeDescriptor.NEW_FILE.getTranslation(), fc.getNewFile());
		}
		if (fc.getOwnFile() != null) {
			all.put(FileChangeDescriptor.OWN_FILE.getTranslation(), fc.getOwnFile());
		}
		Window parent = WindowTools.getWindowOf(this);
		FileViewer fv = new FileViewer(parent, all);
		showFileViewer(fv);
	}

	public UpdateTable(RowTableModel<?> model) {
		super(model);
	}

	/**
	 * Shows the detail view for the selected line.
	 *
	 * @param p The popup position
	 */
	protected abstract void detailView(final Point p);

	/**
	 * @return The current selected file change
	 */
	protected abstract FileChange getCurrentFileChange();

	private JPopupMenu tablePopup = null;

	/**
	 * @return The table popup menu
	 */
	protected JPopupMenu getTablePopup() {
		// Created on first use, so the mouse listener is added only once.
		if (tablePopup == null) {
			tablePopup = new JPopupMenu();

			addMouseListener(new MouseAdapter() {
				public void checkPopup(MouseEvent e) {
					if (e.isPopupTrigger()) {
						// A right-click adds the clicked row to the selection instead of replacing
						// it.
						if (e.getButton() == MouseEvent.BUTTON3) {
							int row = rowAtPoint(new Point(e.getX(), e.getY()));
							getSelectionModel().addSelectionInterval(row, row);
						}
						// Entries are rebuilt on every popup to match the current selection.
						initPopupActions();
						tablePopup.show(e.getComponent(), e.getX(), e.getY());
					}
				}

				@Override
				public void mouseClicked(final MouseEvent e) {
					if (e.getClickCount() >= 2) {
						detailView(e.getLocationOnScreen());
					}
				}

				@Override
				public void mousePressed(MouseEvent e) {
					// The popup trigger arrives on press on some platforms and on release on
					// others, so both are checked.
					checkPopup(e);
				}

				@Override
				public void mouseReleased(MouseEvent e) {
					checkPopup(e);
				}
			});
		}
		return tablePopup;
	}

	protected abstract void initPopupActions();

	protected void removeSelected() {
		int[] sel = getSelectedRows();
		// Duplicates are removed and the model indices sorted ascending before removal.
		Set<Integer> toRem = new TreeSet<>();

		for (int rowIdx : sel) {
			int modelIdx = convertRowIndexToModel(rowIdx);
			if (modelIdx != -1) {
				toRem.add(modelIdx);
			}
		}

		if (toRem.isEmpty()) {
			return;
		}

		int i = 0;
		int[] remArr = new int[toRem.size()];
		for (Integer r : toRem) {
			if (r != null) {
				remArr[i] = r;
				i++;
			}
		}

		getModel().removeRows(remArr);
	}

	@Override
	public RowTableModel<?> getModel() {
		return (RowTableModel<?>) super.getModel();
	}

	/**
	 * @param tr The requested kind of view
	 * @param p  The popup position
	 * @return True, if the view was shown
	 */
	protected boolean detailView(Trans tr, Point p) {
		FileChange fc = getCurrentFileChange();
		// ALL_FILES compares the files, OLD_FILE, NEW_FILE and OWN_FILE show that one file. Any
		// other kind returns false and shows nothing.
		if (tr == FileChangeDescriptor.ALL_FILES) {
			showFilesCompare(p, fc);
			return true;
		}
		File f = tr == FileChangeDescriptor.OLD_FILE ? fc.getOldFile()
				: tr == FileChangeDescriptor.NEW_FILE ? fc.getNewFile() : tr == FileChangeDescriptor.OWN_FILE ? fc.getOwnFile() : null;
		if (f != null) {
			showFile(f, p);
			return true;
		}
		return false;
	}
}
