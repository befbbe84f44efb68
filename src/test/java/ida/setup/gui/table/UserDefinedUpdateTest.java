/*
 * Drives the user-defined update of the sample through its table models, popup entries and page
 * step, with no setup window. Each test first lays out the sample and starts the updater without a
 * GUI. The scripted messenger is then installed to answer and record questions. It checks the
 * written files, the operations set by popup clicks, hidden rows, opened detail dialogs and the
 * delete question.
 */
package ida.setup.gui.table;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ida.base.gui.basement.UMH;
import ida.base.io.PropertyIO;
import ida.setup.IdaSetup;
import ida.setup.IdaUpdater;
import ida.setup.SetupOperation;
import ida.setup.SetupRun;
import ida.setup.diff.FileChange;
import ida.setup.diff.FileChangeDescriptor;
import ida.setup.diff.PropertyDiff;
import ida.setup.diff.UpdateOperationEnum;
import ida.setup.gui.UserDefinedUpdateTablePanel;
import ida.setup.update.SetupTask;

import java.awt.Window;
import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.table.TableCellRenderer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import tf.base.AMS;

/**
 * Job 3: the user-defined update of the sample, through the tables of its pages, without the
 * setup window.
 */
@Timeout(120)
class UserDefinedUpdateTest {

	/**
	 * Holds the answers to give and records every message shown, once start installs it.
	 */
	private final SetupRun.ScriptedMessenger messenger = new SetupRun.ScriptedMessenger();

	@AfterEach
	void closeWindows() {
		// Disposes of every window after each test, so dialogs opened by one test are not found by
		// the next.
		Arrays.stream(Window.getWindows()).forEach(Window::dispose);
	}

	@Test
	void manualSynchronisationWritesTheChosenValues() throws Exception {
		FileChange general = start("general.properties");
		assertEquals(UpdateOperationEnum.MANUAL_PROPERTY_SYNCHRONISATION, general.getUpdateOperation());
		PropertyMergeTableModel model = new PropertyMergeTableModel(general.getPropertyDiffs(), 6, true);

		// AUTOSAVE_MINUTES takes an offered value. NEW_OBJECT_PREFIX takes a typed value that is
		// not on offer. CHECK_FOR_UPDATES picks the no-entry text, which drops the key.
		choose(model, "AUTOSAVE_MINUTES", "5", true);
		choose(model, "NEW_OBJECT_PREFIX", "Cello_", false);
		choose(model, "CHECK_FOR_UPDATES", PropertyMergeTableCellRenderer.NO_ENTRY.getTranslation(), true);

		assertEquals(SetupTask.UpdateState.DONE_WITH_SUCCESS, updater().startUpdate().get(60, TimeUnit.SECONDS));
		File written = new File(SetupRun.USER_CONFIG, "general.properties");
		// The file holds the chosen and typed values and lacks the dropped key. DB_TYPE and
		// LANGUAGE come through from the rest of the merge.
		assertEquals(Map.of("AUTOSAVE_MINUTES", "5", "NEW_OBJECT_PREFIX", "Cello_", "DB_TYPE", "firebird", "LANGUAGE", "de"),
				new HashMap<>(new PropertyIO().readPropertyFile(written)), "chosen, typed and dropped values, the rest kept or taken");
	}

	@Test
	void popupSetsOperationOfSelectedRowsHidesRowsAndShowsDetails() throws Exception {
		FileChange general = start("general.properties");
		FileUpdateTable table = new FileUpdateTable(updater().getChanges());
		int[] relabels = { 0 };
		// Counts the operation-change events, one per popup click that sets an operation.
		table.addUpdateOperationChangeListener(e -> relabels[0]++);
		// one renderer draws many cells: a "-" after a file name shows no icon
		TableCellRenderer eye = table.getColumnModel().getColumn(0).getCellRenderer();
		assertNotNull(((JLabel) eye.getTableCellRendererComponent(table, general, false, false, 0, 0)).getIcon());
		assertNull(((JLabel) eye.getTableCellRendererComponent(table, "-", false, false, 0, 1)).getIcon());

		// Selects two rows and clicks the automatic-synchronisation entry. Only rows that allow
		// the operation take it.
		click(table, UpdateOperationEnum.AUTOMATIC_PROPERTY_SYNCHRONISATION.getTranslation(), "general.properties", "mynotes.txt");
		assertEquals(UpdateOperationEnum.AUTOMATIC_PROPERTY_SYNCHRONISATION, general.getUpdateOperation());
		assertEquals(UpdateOperationEnum.NONE, change("mynotes.txt").getUpdateOperation(), "not allowed for that row");
		assertEquals(1, relabels[0], "the continue label follows");

		int rows = table.getRowCount();
		int changes = updater().getChanges().size();
		// Removing the selected row hides it from the table, but the updater's list of changes
		// keeps it, so it is still updated.
		click(table, UpdateTable.REMOVE_SELECTED.getTranslation(), "whatsnew.txt");
		assertEquals(rows - 1, table.getRowCount());
		assertEquals(changes, updater().getChanges().size(), "hidden, still updated");

		// The old-file detail entry opens a FileViewer dialog titled with the old file's absolute
		// path.
		click(table, FileUpdateTable.DETAIL_VIEW.getTranslation(FileChangeDescriptor.OLD_FILE.getTranslation()), "general.properties");
		assertTrue(shown(general.getOldFile().getAbsolutePath()) instanceof FileViewer);
		click(table, FileUpdateTable.DETAIL_VIEW.getTranslation(FileUpdateTableModel.USER_CHANGE_TYPES.getTranslation()), "general.properties");
		// The user-changes detail opens a German-titled dialog whose table shows the old and own
		// values.
		JDialog diffs = (JDialog) shown("Detail\u00fcbersicht f\u00fcr Update der Werte in 'general.properties'");
		PropertyMergeTable own = (PropertyMergeTable) ((JScrollPane) diffs.getContentPane().getComponent(0)).getViewport().getView();
		assertEquals(4, own.getColumnCount(), "old and own value of the user's changes");
	}

	@Test
	void fullUpdateOfAFileOnlyTheUserAddedAsksBeforeDeletingIt() throws Exception {
		FileChange notes = start("mynotes.txt");
		// Queues NO for the first question and YES for the second.
		messenger.answer(UMH.NO.getTranslation(), UMH.YES.getTranslation());
		updater().getChanges().stream().filter(fc -> fc.getUpdateOperation() == UpdateOperationEnum.MANUAL_PROPERTY_SYNCHRONISATION)
				.forEach(fc -> fc.setUpdateOperation(UpdateOperationEnum.AUTOMATIC_PROPERTY_SYNCHRONISATION));
		notes.setUpdateOperation(UpdateOperationEnum.FULL_UPDATE);
		// An anonymous subclass makes the page's nextStep callable from the test.
		var page = new UserDefinedUpdateTablePanel() {
			private static final long serialVersionUID = 1L;

			void next() {
				nextStep();
			}
		};

		// The first step is refused by the NO answer, so no task starts and the user's file stays.
		page.next();
		assertNull(updater().getCurrentTask(), "refused: nothing started");
		assertTrue(notes.getOwnFile().isFile());
		// The second step is answered YES. The test waits for the task to finish, then polls until
		// the setup reports it is complete.
		page.next();
		updater().getCurrentTask().get(60, TimeUnit.SECONDS);
		while (!IdaSetup.getInstance().isCompleted()) {
			Thread.sleep(50);
		}
		assertEquals(2, messenger.messages.size());
		// The second recorded message is the German question asking whether to delete the file.
		assertTrue(messenger.messages.get(1).startsWith("Sind Sie sicher, dass sie 'mynotes.txt'"));
		assertFalse(notes.getOwnFile().exists());
	}

	/** Starts the update of the sample without windows and returns the change of the named file. */
	private FileChange start(String fileName) throws Exception {
		SetupRun.layOut(true);
		assertTrue(IdaSetup.createAndStartUpdater(SetupRun.args("-no_gui"), SetupOperation.FULL_UPDATE, null));
		AMS.setApplicationMessengerService(messenger);
		return change(fileName);
	}

	private static IdaUpdater updater() {
		return IdaSetup.getInstance().getIdaUpdater();
	}

	private static FileChange change(String fileName) {
		// Returns the first change with that descriptor file name, and fails the test if there is
		// none.
		return updater().getChanges().stream().filter(fc -> fc.getDescriptor().getFileName().equals(fileName)).findFirst().orElseThrow();
	}

	/** Sets the value after update of the key's row, checking that it is (or is not) one of those offered. */
	private static void choose(PropertyMergeTableModel model, String key, String value, boolean offered) {
		for (int i = 0; i < model.getRowCount(); i++) {
			PropertyDiff pd = model.getRow(i);
			if (pd.getKey().equals(key)) {
				// The value is compared with the resolved texts the row offers.
				assertEquals(offered, Arrays.asList(pd.getAllowedOvertakeValuesResolved()).contains(value));
				// Writes into the overtake column of every row with that key.
				model.setValueAt(value, i, PropertyMergeTableModel.overtakeOpColIdx);
			}
		}
	}

	/** Selects the rows of the named files and clicks the popup entry that holds the text. */
	private static void click(FileUpdateTable table, String text, String... fileNames) throws Exception {
		// The table is selected and clicked on the Swing event thread, and the test waits until
		// that is done.
		SwingUtilities.invokeAndWait(() -> {
			table.clearSelection();
			for (int i = 0; i < table.getRowCount(); i++) {
				// The view row is converted to a model row, since the table's sorting can reorder
				// rows.
				FileChange fc = table.getModel().getRow(table.convertRowIndexToModel(i));
				if (List.of(fileNames).contains(fc.getDescriptor().getFileName())) {
					table.addRowSelectionInterval(i, i);
				}
			}
			// The popup entries are built after the rows are selected. Then the first entry whose
			// text contains the given text is clicked. The cast assumes every popup component is a
			// JMenuItem.
			table.initPopupActions();
			Arrays.stream(table.getTablePopup().getComponents()).map(JMenuItem.class::cast).filter(mi -> mi.getText().contains(text))
					.findFirst().orElseThrow().doClick();
		});
	}

	private static Window shown(String title) {
		// Matches only dialogs that are showing and whose title is exactly the given one.
		return Arrays.stream(Window.getWindows()).filter(w -> w.isShowing() && w instanceof JDialog d && title.equals(d.getTitle()))
				.findFirst().orElseThrow();
	}
}
