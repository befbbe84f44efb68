/*
 * Draws the cells of the update table: File and FileChange values become display text with
 * tooltips, the configured icon is added where a view is available, and unselected cells are
 * painted by the conflict state of the row's FileChange. The row is looked up through the
 * FileUpdateTable model, so the table passed in must be a FileUpdateTable.
 */
package ida.setup.gui.table;

import ida.base.IDAStringOperations;
import ida.base.gui.ColorHelper;
import ida.setup.diff.ChangeType;
import ida.setup.diff.FileChange;
import ida.setup.diff.FileChangeDescriptor;

import java.awt.Color;
import java.awt.Component;
import java.io.File;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

public class FileUpdateTableCellRenderer extends DefaultTableCellRenderer {

	/**
	 * Icon placed on cells that have something to show; null disables icons.
	 */
	final private Icon icon;
	private static final long serialVersionUID = 1L;

	/**
	 * @param icon icon shown in cells, or null for none
	 */
	public FileUpdateTableCellRenderer(Icon icon) {
		this.icon = icon;
		// Default layout: content right-aligned, with the text left of the icon; callers may
		// override both.
		this.setHorizontalAlignment(SwingConstants.RIGHT);
		this.setHorizontalTextPosition(SwingConstants.LEFT);
	}
	

	private final static Color RED = new Color(255,200,200);
	private final static Color YELLOW = new Color(255,255,200);
	private final static Color GREEN = new Color(200,255,200);

	/* (non-Javadoc)
	 * @see javax.swing.table.DefaultTableCellRenderer#getTableCellRendererComponent(javax.swing.JTable, java.lang.Object, boolean, boolean, int, int)
	 */
	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {

		FileChange fc;
		FileUpdateTable t;
		
		// File values show only their name, with the full file description as tooltip.
		if (value instanceof File) {
			File f = (File) value;
			value = f.getName();
			t = (FileUpdateTable) table;
			fc = t.getModel().getRow(table.convertRowIndexToModel(row));
			setToolTipText(fc.getDescriptor().getFullFileDesc());
		} else if (value instanceof FileChange) {
			fc = (FileChange) value;
			// In column 0 the row itself is shown; its tooltip lists at most 20 child files, so 25
			// children give 20 lines plus "... (5 more)".
			if (column == 0) {
				value = fc.getDescriptor().getFileName();
				StringBuilder sb = new StringBuilder();
				List<FileChange> subs = fc.getChildList();
				if (subs != null) {
					for (int i = 0; i < Math.min(20, subs.size()); i++) {
						sb.append(FileChangeDescriptor.getLongFileRepresentation(subs.get(i).getFile())).append("\n");
					}
					if (subs.size() > 20) {
						sb.append("... (").append(subs.size()-20).append(" more)\n");
					}
				}
				setToolTipText(IDAStringOperations.toHTML(sb.toString()));
			} else {
				value = fc.getDescriptor().getChangeDescription();
			}
		} else {
			// Column 2 holds the user change, which is null when there is none; the translated
			// "none" text is shown instead.
			if (column == 2 && value == null) {
				value = FileChangeDescriptor.NONE.getTranslation();
			}
			setToolTipText(value == null ? null : String.valueOf(value));
		}
		t = (FileUpdateTable) table;
		// Icons and colors come from the row's standard change, not from the cell value.
		FileChange stdFc = t.getModel().getRow(table.convertRowIndexToModel(row));
		// One renderer is reused for many cells, so the icon of the previous cell is cleared first.
		setIcon(null);
		if (icon != null && value instanceof String) {	
			String s = value.toString();
			// Empty and "-" texts mean nothing to view, so they get no icon.
			if (!s.isEmpty() && !s.equals("-")) {
				setIcon(getFCIcon(stdFc,column));
			}
		}
		Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		// Selection colors take precedence over conflict colors.
		if (isSelected) {
			c.setBackground(table.getSelectionBackground());
			c.setForeground(table.getSelectionForeground());
		} else {
			Color bg = getColor(stdFc);
			// The text color is derived from the background by ColorHelper.invertColor.
			Color fg = ColorHelper.invertColor(bg);
			c.setBackground(bg);
			c.setForeground(fg);
		}
		return c;
	}


	/**
	 * @param fc 
	 * @return the color
	 */
	public static Color getColor(FileChange fc) {
		// Green when there is no change or no light conflict, red when the change is also
		// conflicted, yellow otherwise; a conflicted change without the light flag therefore shows
		// green.
		if (fc == null || !fc.isLightConflicted()) {
			return GREEN;
		}
		if (fc.isConflicted()) {
			return RED;
		}
		return YELLOW;
	}

	/**
	 * @param column 
	 * @param fc 
	 * @return icon or null
	 */
	private Icon getFCIcon(FileChange fc, int column) {
		// Column 1 gets the icon only when the standard change is comparable and not NONE; column
		// 2 applies the same test to the user change and gets none without one.
		if (column == 1) {
			return fc.getDescriptor().canCompare() && fc.getChangeOldToNew() != ChangeType.NONE ? icon : null;
		}
		if (column == 2) {
			FileChange uc = fc.getUserChange();
			if (uc == null) {
				return null;
			}
			return uc.getDescriptor().canCompare() && uc.getChangeOldToNew() != ChangeType.NONE ? icon : null;
		}
		// All other columns always get the icon.
		return icon;
	}



}
