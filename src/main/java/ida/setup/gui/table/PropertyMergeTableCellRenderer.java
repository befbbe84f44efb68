/*
 * Renders the cells of a PropertyMergeTable and colors each unselected row red for a conflict or
 * green otherwise, with an inverted text color. A PropertyDiff cell shows its file, a Boolean
 * shows nothing, and a null value shows NO_ENTRY.
 */
package ida.setup.gui.table;

import ida.base.gui.ColorHelper;
import ida.setup.diff.PropertyDiff;

import java.awt.Color;
import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

import tf.base.Trans;

public class PropertyMergeTableCellRenderer extends DefaultTableCellRenderer {
	private static final long serialVersionUID = 1L;
	public static final Trans NO_ENTRY = new Trans("NO_ENTRY", "[Kein Eintrag]");
	private static final Color RED = new Color(255, 200, 200);
	private static final Color GREEN = new Color(200, 255, 200);

	/**
	 * Optional icon, set again on every call because one renderer instance paints many cells.
	 */
	private final Icon icon;

	public PropertyMergeTableCellRenderer(Icon icon) {
		this.icon = icon;
		setHorizontalAlignment(SwingConstants.RIGHT);
		setHorizontalTextPosition(SwingConstants.LEFT);
	}

	@Override
	public Component getTableCellRendererComponent(final JTable table, Object value, final boolean isSelected,
			final boolean hasFocus, final int row, final int column) {
		// Column 0 shows the diff's file, with its full description as the tooltip. Boolean cells
		// show no text and no tooltip.
		if (value instanceof PropertyDiff) {
			PropertyDiff pd = (PropertyDiff) value;
			value = pd.getFile();
			setToolTipText(pd.getFileChange().getDescriptor().getFullFileDesc());
		} else if (value instanceof Boolean) {
			value = ""; //$NON-NLS-1$
			setToolTipText(null);
		} else {
			setToolTipText(String.valueOf(value));
		}
		setIcon(null);
		if (icon != null) {
			setIcon(icon);
		}
		// A null value would otherwise render as an empty cell.
		if (value == null) {
			value = NO_ENTRY;
		}

		Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		if (isSelected) {
			super.setBackground(table.getSelectionBackground());
			super.setForeground(table.getSelectionForeground());
		} else {
			// The cast ties this renderer to PropertyMergeTable. The view row is converted to find
			// the right PropertyDiff under sorting.
			final PropertyMergeTable t = (PropertyMergeTable) table;
			PropertyDiff pd = t.getModel().getRow(table.convertRowIndexToModel(row));
			Color bg = pd.isConflict() ? RED : GREEN;
			Color fg = ColorHelper.invertColor(bg);
			c.setBackground(bg);
			c.setForeground(fg);
		}
		return c;
	}
}
