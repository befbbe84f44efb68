/*
 * Reverts a recorded update journal on a Swing background thread, in the order the operations were
 * recorded. A DELETE is undone by copying the backup back to the target. A COPY without a backup
 * is undone by deleting the added file, and a COPY with a backup by copying the backup over the
 * target. Progress is published as a percentage. Empty folders are cleaned up once the loop ends,
 * whether it finished or was stopped.
 */
package ida.setup.update;

import ida.base.FileOperations;
import ida.base.gui.basement.UMH;
import ida.setup.IdaSetup;
import ida.setup.update.SetupTaskOperations.SetupTaskOperation;
import ida.setup.update.SetupTaskOperations.SetupTaskOperationType;

import java.io.IOException;
import java.util.List;

import javax.swing.SwingWorker;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import tf.base.Trans;

public class RollbackTask extends SwingWorker<List<SetupTaskOperation>, SetupTaskOperations> {

	private static final Logger log = Logger.getLogger(RollbackTask.class);

	private static final Trans ERROR_DURING_ROLLBACK = new Trans(
			"ERROR_DURING_ROLLBACK",
			"Während des Rollbacks der Datei '%s' ist ein Fehler aufgetreten. Stellen "
			+ "Sie sicher, dass IDA geschlossen ist und wiederholen Sie den Vorgang. Alternativ können "
			+ "Sie den Computer neu starten. Wenn auch das nicht hilft, wenden Sie sich bitte "
			+ "an den Support. Wollen Sie das Rollback abbrechen?");

	private final SetupTaskOperations operationsForRollback;

	public RollbackTask(SetupTaskOperations operationsForRollback) {
		this.operationsForRollback = operationsForRollback;
	}

	@Override
	protected List<SetupTaskOperation> doInBackground() {
		// Progress truncates toward zero, so 3 of 8 gives 37. An empty list never enters the loop,
		// so there is no division by zero.
		int processedFiles = 0, filesToProcess = operationsForRollback.getOperations().size();
		for (SetupTaskOperation op : operationsForRollback.getOperations()) {
			// Stopping here skips the remaining reverts, but the empty-folder cleanup below still
			// runs.
			if (!performRollbackOperation(op)) {
				break;
			}
			processedFiles++;
			int progress = (int) ((float) processedFiles / filesToProcess * 100f);
			setProgress(progress);
		}
		FolderCleanupUtil.deleteEmptyFoldersInTargets(IdaSetup.getInstance().getSetupTargetPaths());
		return null;
	}

	/**
	 * Returns false only when the user answers YES to the question whether to abort. A NO answer,
	 * any other answer or a null answer skips this operation and returns true. REPEAT retries the
	 * same operation recursively, so each retry adds a stack frame.
	 */
	private boolean performRollbackOperation(SetupTaskOperation op) {
		try {
			if (op.getType() == SetupTaskOperationType.DELETE) {
				log.debug("revert DELETE operation by restoring '" + op.getTarget() + "' from '" + op.getBackupFile() + "'");
				FileOperations.copyFile(op.getBackupFile(), op.getTarget());
			} else if (op.getType() == SetupTaskOperationType.COPY) {
				if (op.getBackupFile() == null) {
					log.debug("revert ADD operation by deleting " + op.getTarget());
					// A target that is no longer a regular file is skipped without error.
					if (op.getTarget().isFile() && !FileOperations.delete(op.getTarget())) {
						throw new IOException("Could not delete '" + op.getTarget() + "'. File still in use by running application?");
					}
				} else {
					log.debug("revert change to " + op.getTarget() + " by replacing with backup at '" + op.getBackupFile() + "'");
					FileOperations.copyFile(op.getBackupFile(), op.getTarget());
				}
			}
		} catch (Exception e) {
			// The message names only the file, not its full path.
			String choice = UMH.ask(Level.ERROR, ERROR_DURING_ROLLBACK.getTranslation(op.getTarget().getName()),
					e, true, UMH.NO.getTranslation(), SetupTask.REPEAT.getTranslation());
			if (choice != null) {
				if (choice.equals(UMH.YES.getTranslation())) {
					return false;

				} else if (choice.equals(SetupTask.REPEAT.getTranslation())) {
					return performRollbackOperation(op);
				}
			}
		}
		return true;
	}
}
