/*
 * Lets the user choose an update operation per file group in a FileUpdateTable built from the
 * updater's change list. If any change is set to manual property synchronisation, continuing moves
 * on to UserDefinedManualSynchroTablePanel with those changes; otherwise it starts the update. The
 * panel listens to the table's operation changes, so the continue label tracks whether a manual
 * step follows. Before moving on, each user-added file marked for a full update needs
 * confirmation, and one refusal cancels the step. Back rebuilds UpdateSettingsPanel from the
 * current changes.
 */
package ida.setup.gui;

import ida.base.gui.basement.UMH;
import ida.setup.IdaSetup;
import ida.setup.diff.FileChange;
import ida.setup.diff.UpdateOperationEnum;
import ida.setup.gui.table.FileUpdateTable;

import info.clearthought.layout.TableLayout;

import java.awt.Dimension;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.apache.log4j.Level;

import tf.base.Trans;

public class UserDefinedUpdateTablePanel extends SetupSettingsPanel implements PropertyChangeListener {

	private final static Trans UPDATE_TABLE_HELP = new Trans("UPDATE_TABLE_HELP",
			"Jede Zeile entspricht einer oder mehreren \u00e4hnlichen Dateien, f\u00fcr die Sie jeweils die gew\u00fcnschte Updateoperation w\u00e4hlen m\u00fcssen.\nPer Rechtsklick k\u00f6nnen Sie auch mehrere Zeilen einstellen oder Detailinformationen erhalten.");

	private final static Trans SURE_TO_DELETE = new Trans("SURE_TO_DELETE",
			"Sind Sie sicher, dass sie '%s' in ihrer Version l\u00f6schen wollen? (eine Sicherungskopie wird dennoch angelegt)");

	private final static Trans CONTINUE_TO_MANUAL_SYNCHRO = new Trans("CONTINUE_TO_MANUAL_SYNCHRO", "Weiter zu manueller Synchronisation");

	private static final long serialVersionUID = 1L;

	private JButton continueButton;
	private JButton backButton;

	public UserDefinedUpdateTablePanel() {
		double cols[] = new double[] { TableLayout.FILL, TableLayout.PREFERRED, TableLayout.FILL };
		double rows[] = new double[] { TableLayout.PREFERRED, TableLayout.PREFERRED, TableLayout.PREFERRED, TableLayout.FILL, TableLayout.PREFERRED, 10D };
		setLayout(new TableLayout(new double[][] { cols, rows }));
		// The table works on the updater's change list, which nextStep and hasManualSynchros later
		// scan for their update operations.
		final FileUpdateTable table = new FileUpdateTable(IdaSetup.getInstance().getIdaUpdater().getChanges());
		final JTextArea text = new JTextArea(UPDATE_TABLE_HELP.getTranslation());
		text.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		add(text, TableLayoutHelper.center(1, 0));
		add(createAppFolderPanel(false, APP_FOLDER.getTranslation()), TableLayoutHelper.left(1, 1));
		add(UpdateSettingsPanel.getConfigFolderPanel(), TableLayoutHelper.left(1, 2));
		JScrollPane tableScroller = new JScrollPane(table);
		tableScroller.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		add(tableScroller, TableLayoutHelper.fill(0, 2, 3, 3));
		JPanel buttonPanel = new JPanel();
		cols = new double[] { TableLayout.FILL, TableLayout.PREFERRED, 10D, TableLayout.PREFERRED, TableLayout.FILL };
		rows = new double[] { TableLayout.PREFERRED };
		buttonPanel.setLayout(new TableLayout(new double[][] { cols, rows }));
		buttonPanel.add(getBackButton(), TableLayoutHelper.center(1, 0));
		buttonPanel.add(getContinueButton(), TableLayoutHelper.center(3, 0));
		add(buttonPanel, TableLayoutHelper.center(1, 4));
		setPreferredSize(new Dimension(1000, 500));
		// Registered last, so every operation change in the table refreshes the continue label
		// through propertyChange.
		table.addUpdateOperationChangeListener(this);
	}

	private JButton getContinueButton() {
		if (continueButton == null) {
			continueButton = new JButton();
			// Sets the initial label once the field exists; before that updateContinueButtonText
			// skips the null button.
			updateContinueButtonText();
			continueButton.addActionListener(e -> {
				nextStep();
			});
			continueButton.setSelected(true);
		}
		return continueButton;
	}

	private JButton getBackButton() {
		if (backButton == null) {
			backButton = new JButton(SetupParentPanel.BACK.getTranslation());
			backButton.addActionListener(e -> {
				final IdaSetup setup = IdaSetup.getInstance();
				// A fresh UpdateSettingsPanel recomputes conflicts, flags and the info text from
				// the current changes.
				setup.getSetupParentPanel().setMainPanelL(new UpdateSettingsPanel(setup.getIdaUpdater().getChanges()));
			});
			backButton.setSelected(true);
		}
		return backButton;
	}

	private void updateContinueButtonText() {
		// Manual synchronisation is announced when at least one top-level change uses that
		// operation, otherwise the update start.
		Trans text = hasManualSynchros() ? CONTINUE_TO_MANUAL_SYNCHRO : SetupParentPanel.START_UPDATE;
		if (continueButton != null) {
			continueButton.setText(text.getTranslation());
		}
	}

	protected void nextStep() {
		// Only top-level changes are collected; the manual panel gathers their children's diffs
		// itself.
		final List<FileChange> manual = new ArrayList<>();
		for (FileChange fc : IdaSetup.getInstance().getIdaUpdater().getChanges()) {
			if (fc.getUpdateOperation().equals(UpdateOperationEnum.MANUAL_PROPERTY_SYNCHRONISATION)) {
				manual.add(fc);
			}
			// a full update of a file the user only added removes it, so ask first
			if (fc.isOnlyUserChange() && fc.getUserChange().isAdd() && fc.getUpdateOperation() == UpdateOperationEnum.FULL_UPDATE) {
				// Any answer other than the translated YES returns at once: no update starts, the
				// panel stays, later files go unchecked and the collected list is dropped.
				if (!UMH.YES
						.getTranslation()
						.equals(UMH.ask(Level.INFO, SURE_TO_DELETE.getTranslation(fc.getDescriptor().getFileName()), null, true, UMH.NO.getTranslation()))) {
					return;
				}
			}
		}
		// With no manual changes the update starts directly; otherwise the collected changes are
		// handed to the manual table.
		if (manual.isEmpty()) {
			IdaSetup.getInstance().getIdaUpdater().startUpdate();
		} else {
			IdaSetup.getInstance().getSetupParentPanel().setMainPanelF(new UserDefinedManualSynchroTablePanel(manual));
		}

	}

	/**
	 * Checks only top-level changes and stops at the first match; a null operation counts as not
	 * manual.
	 */
	private boolean hasManualSynchros() {
		for (final FileChange fc : IdaSetup.getInstance().getIdaUpdater().getChanges()) {

			if (UpdateOperationEnum.MANUAL_PROPERTY_SYNCHRONISATION.equals(fc.getUpdateOperation())) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void propertyChange(final PropertyChangeEvent evt) {
		updateContinueButtonText();
	}

}
