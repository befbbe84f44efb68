/*
 * Shows one editable table row per property difference of the files chosen for manual
 * synchronisation, with back and start buttons. The constructor flattens the given file changes
 * into PropertyDiff entries for a PropertyMergeTable. Start calls the updater's startUpdate, and
 * back returns to the file-level table.
 */
package ida.setup.gui;

import ida.setup.IdaSetup;
import ida.setup.diff.FileChange;
import ida.setup.diff.PropertyDiff;
import ida.setup.gui.table.PropertyMergeTable;

import info.clearthought.layout.TableLayout;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import tf.base.Trans;

public class UserDefinedManualSynchroTablePanel extends SetupSettingsPanel {

	private final static Trans UPDATE_TABLE_HELP = new Trans("UPDATE_TABLE_HELP",
			"Jede Zeile entspricht einer Einstellung in einer Konfigurationsdatei, f\u00fcr die Sie jeweils den gew\u00fcschten Wert nach dem Update eingeben m\u00fcssen.\nPer Rechtsklick k\u00f6nnen Sie auch mehrere Zeilen einstellen oder Detailinformationen erhalten.");

	private static final long serialVersionUID = 1L;

	private JButton continueButton;
	private JButton backButton;

	public UserDefinedManualSynchroTablePanel(final List<FileChange> manual) {
		double cols[] = new double[] { TableLayout.FILL, TableLayout.PREFERRED, TableLayout.FILL };
		double rows[] = new double[] { TableLayout.PREFERRED, TableLayout.PREFERRED, TableLayout.PREFERRED, TableLayout.FILL, TableLayout.PREFERRED, 10D };
		setLayout(new TableLayout(new double[][] { cols, rows }));

		// The initial capacity only guesses five diffs per file; the list grows as needed.
		final List<PropertyDiff> list = new ArrayList<>(manual.size() * 5);
		// A change's own diffs take precedence, its children are consulted only when it has none,
		// and null diff lists on either level are skipped. Example: a change with 2 diffs plus
		// children contributes just those 2.
		for (final FileChange fc : manual) {
			if (fc.getPropertyDiffs() != null) {
				list.addAll(fc.getPropertyDiffs());
			} else if (fc.getChildList() != null) {
				for (final FileChange sub : fc.getChildList()) {
					if (sub.getPropertyDiffs() != null) {
						list.addAll(sub.getPropertyDiffs());
					}
				}
			}
		}
		final PropertyMergeTable table = new PropertyMergeTable(list, 6, true);
		final JTextArea text = new JTextArea(UPDATE_TABLE_HELP.getTranslation());
		text.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		// Help text, app folder and config folder occupy the middle column in rows 0 to 2.
		add(text, TableLayoutHelper.center(1, 0));
		add(createAppFolderPanel(false, APP_FOLDER.getTranslation()), TableLayoutHelper.left(1, 1));
		add(UpdateSettingsPanel.getConfigFolderPanel(), TableLayoutHelper.left(1, 2));
		JScrollPane tableScroller = new JScrollPane(table);
		tableScroller.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		add(tableScroller, TableLayoutHelper.fill(0, 2, 3, 3));
		JPanel buttonPanel = new JPanel();
		// Flexible columns on both sides centre the two buttons, with a fixed 10-pixel column
		// between them.
		cols = new double[] { TableLayout.FILL, TableLayout.PREFERRED, 10D, TableLayout.PREFERRED, TableLayout.FILL };
		rows = new double[] { TableLayout.PREFERRED };
		buttonPanel.setLayout(new TableLayout(new double[][] { cols, rows }));
		buttonPanel.add(getBackButton(), TableLayoutHelper.center(1, 0));
		buttonPanel.add(getContinueButton(), TableLayoutHelper.center(3, 0));
		add(buttonPanel, TableLayoutHelper.center(1, 4));
	}

	private JButton getContinueButton() {
		if (continueButton == null) {
			continueButton = new JButton(SetupParentPanel.START_UPDATE.getTranslation());

			continueButton.setPreferredSize(new Dimension(200, 25));
			// Starts the update at once, with no further confirmation on this panel.
			continueButton.addActionListener(e -> IdaSetup.getInstance().getIdaUpdater().startUpdate());
			continueButton.setSelected(true);
		}
		return continueButton;
	}

	private JButton getBackButton() {
		if (backButton == null) {
			backButton = new JButton(SetupParentPanel.BACK.getTranslation());
			backButton
					.addActionListener(e -> IdaSetup.getInstance().getSetupParentPanel().setMainPanelF(new UserDefinedUpdateTablePanel()));
			backButton.setSelected(true);
		}
		return backButton;
	}
}
