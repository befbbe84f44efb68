package ida.setup.update;

import ida.base.FileOperations;
import ida.base.IDAFileOperations;
import ida.base.ReleaseInfos;
import ida.base.config.BaselineService;
import ida.base.gui.basement.UMH;
import ida.base.io.PropertyIO;
import ida.setup.IdaSetup;
import ida.setup.SetupTargetPaths;
import ida.setup.SetupTargetPaths.Pair;
import ida.setup.VersionExtractor;
import ida.setup.diff.ChangeType;
import ida.setup.diff.FileChange;
import ida.setup.diff.PropertyDiff;
import ida.setup.diff.UpdateOperationEnum;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.SwingWorker;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import tf.base.Trans;

/**
 * Applies file changes to the installation. Every copy and delete is backed up and recorded in
 * doneOperations, and that record is written into the backup folder so RollbackTask can undo it.
 */
public class SetupTask extends SwingWorker<List<File>, String> {

	private static final Logger log = Logger.getLogger(SetupTask.class);

	private static final Trans ERROR_DURING_UPDATE = new Trans("ERROR_DURING_UPDATE",
			"Während des Updates von '%s' ist ein Fehler aufgetreten. Mit dem Update fortfahren? (das Update kann auch später noch zurückgerollt werden)");

	public static final Trans ROLLBACK = new Trans("ROLLBACK", "Bisheriges Update rückgängig machen");

	public static final Trans REPEAT = new Trans("REPEAT", "Wiederholen");

	public static final String UPDATE_DESCRIPTION_FILE_NAME = "updateOperationsDone.xml";

	private int filesToProcess = 0;
	private int processedFiles = 0;

	private final SetupTaskOperations doneOperations = new SetupTaskOperations();

	private final File backUpFolder;

	private UpdateState state;

	private final SetupTargetPaths setupTargetPaths;

	private final List<FileChange> changes;

	public SetupTask(SetupTargetPaths setupTargetPaths, VersionExtractor versionExtractor, File backUpFolder, List<FileChange> changes) {
		this.setupTargetPaths = setupTargetPaths;
		this.changes = changes;
		doneOperations.setToVersion(ReleaseInfos.shortFormat(versionExtractor.getNewReleaseVersion()));
		doneOperations.setFromVersion(versionExtractor.getOldVersion(true));
		// A folder change counts by its children, which matches the flattened list processed in
		// doInBackground.
		for (FileChange fc : changes) {
			if (fc.getChildList() != null) {
				filesToProcess += fc.getChildList().size();
			} else {
				filesToProcess++;
			}
		}
		this.backUpFolder = backUpFolder;
		state = UpdateState.INITIALIZED;
    }

	/**
	 * The update business logic
	 *
	 * @return null
	 */
	@Override
	protected List<File> doInBackground() {
		// avoid leaving errors in installation if update thread is somehow interrupted
		Runtime.getRuntime().addShutdownHook(new Thread(this::writeBackupInformation));
		state = UpdateState.IN_PROGRESS;
		int errors = 0;

		// Folder changes are replaced by their children, so each processed entry addresses a
		// single file.
		List<FileChange> flatFcList = changes.stream().flatMap(fileChange -> {
			if (fileChange.getChildList() == null) return Stream.of(fileChange);
			return fileChange.getChildList().stream();
		}).collect(Collectors.toList());

		// A baseline of the installed standard config dir is taken before any file is touched and
		// again after the loop.
		BaselineService.createBaseline(setupTargetPaths.getInstallationStandardConfigDir());

		log.info("Start to iterate of " + flatFcList.size() + " file changes");
		for (FileChange fc : flatFcList) {

			// Interruption is checked only between files; a file already being processed completes
			// first.
			if (Thread.currentThread().isInterrupted()) {
				log.info("Detected task thread being interrupted. Abort update progress.");
				state = UpdateState.DONE_WITH_ERRORS;
				break;
			}
			// false only when the user chose rollback. The state then stays ERROR_SHOULD_ROLLBACK,
			// because only IN_PROGRESS is turned into a final state below.
			if (!processUpdate(fc)) {
				break;
			}
			// ERROR means the user skipped a failed file; it is counted and processing continues.
			if (state == UpdateState.ERROR) {
				state = UpdateState.IN_PROGRESS;
				errors++;
				log.info("detected error nr " + errors + "; switch state back to IN_PROGRESS and continue");
			}
		}
		log.info("Finish iterating over  " + flatFcList.size() + " file changes. Errors: " + errors);
		// Written before the final state is set, so the record exists even when a rollback was
		// requested.
		writeBackupInformation();

		BaselineService.createBaseline(setupTargetPaths.getInstallationStandardConfigDir());

		if (state == UpdateState.IN_PROGRESS) {
			state = errors == 0 ? UpdateState.DONE_WITH_SUCCESS : UpdateState.DONE_WITH_ERRORS;
		}
		// Empty folders are removed only after a fully successful update.
		if (state == UpdateState.DONE_WITH_SUCCESS) {
			FolderCleanupUtil.deleteEmptyFoldersInTargets(setupTargetPaths);
		}
		return null;
	}

	/**
	 * Runs at the end and again from the shutdown hook. With nothing recorded, the backup folder
	 * is removed; File.delete only succeeds when that folder is empty. Without a backup folder
	 * (an installation has none, and the folder of a zipped backup is gone when the shutdown hook
	 * runs) nothing is written.
	 */
	private void writeBackupInformation() {
		if (backUpFolder == null || !backUpFolder.isDirectory()) {
			return;
		}
		if (!doneOperations.getOperations().isEmpty()) {
			File updateOpsXmlFile = new File(backUpFolder, UPDATE_DESCRIPTION_FILE_NAME);
			new SetupTaskOperationsXMLWriter().writeObject(doneOperations, updateOpsXmlFile);
		} else {
			if (backUpFolder.delete()) {
				log.debug("deleted empty security copy folder (no copies done)");
			}
		}
	}

	/**
	 * 
	 * @param fc
	 *            the file change that should be done
	 * @return whether to go on with updating or not after this step
	 */
	private boolean processUpdate(FileChange fc) {
		// Any Throwable, including Errors, makes the user choose. Rollback stops the loop, repeat
		// retries the same change, and anything else marks ERROR and goes on.
		try {
			switch (fc.getUpdateOperation()) {
				case AUTOMATIC_PROPERTY_SYNCHRONISATION:
				case MANUAL_PROPERTY_SYNCHRONISATION:
					doPropertySynchro(fc);
					break;
				case FULL_UPDATE:
					doFullUpdate(fc);
					break;
				// Nothing in the installation changes; only the standard config copy is kept in
				// step, and the entry still counts toward progress.
				case NONE:
					updateStandardConfigs(fc);
					increaseProgress();
					break;
				default:
					break;
			}
		} catch (Throwable e) {
			String fcStr = fc.getRelPath();
			log.error("Error during update of file " + fcStr + "; Asking user how to proceed", e);
			String rollback = ROLLBACK.getTranslation();
			String repeat = REPEAT.getTranslation();
			String choice = UMH.ask(Level.ERROR, ERROR_DURING_UPDATE.getTranslation(fcStr), e, true,
					rollback, repeat);
			if (choice != null) {
				if (choice.equals(rollback)) {
					state = UpdateState.ERROR_SHOULD_ROLLBACK;
					return false;

				} else if (choice.equals(repeat)) {
					return processUpdate(fc);
				}
			}
			state = UpdateState.ERROR;
		}
		return true;
	}

	private void doFullUpdate(FileChange change) throws IOException {
		File targetFile = FileChangeTargetResolver.getTargetFile(change);
		if (change.isRemove()) {
			delete(targetFile);
			// update the installed standard config
			updateStandardConfigs(change);
			increaseProgress();
			return;
		}
		/*
		 * handle the moved case:
		 * delete the old file; the new file is copied below
		 */
		if (change.isMoved()) {
			File ownFile = change.getOwnFile();
			// The user's own file is deleted in preference to the old release file.
			delete(ownFile != null ? ownFile : change.getOldFile());
		}
		if (change.getNewFile() != null && targetFile != null) {
			copyFile(change.getNewFile(), targetFile);
			// update the installed standard config
			updateStandardConfigs(change);
			increaseProgress();
		} else if (change.isOnlyUserChange() && change.getUserChange().isAdd()) {
			// added by user but not new in our updates
			delete(change.getOwnFile());
			increaseProgress();
		}
	}

	/**
	 * Keeps the installed standard config dir in step for config changes. The old copy is removed
	 * when the file is removed or relocated, and the new file is copied to its new relative path.
	 * Both steps go through delete/copyFile, so they are backed up and recorded.
	 */
	private void updateStandardConfigs(FileChange change) throws IOException {
		if (!isConfigChange(change)) {
			return;
		}
		String oldRelPath = change.getOldFileRelPath();
		File stdConfigDir = IdaSetup.getInstance().getSetupTargetPaths().getInstallationStandardConfigDir();
		File old = oldRelPath != null ? new File(stdConfigDir, oldRelPath) : null;
		if (change.isRemove()) {
			delete(old);
		} else {
			String newRelPath = change.getNewFileRelPath();
			File newStdConfigFile = newRelPath != null ? new File(stdConfigDir, newRelPath) : null;
			if (old != null && !old.equals(newStdConfigFile) && old.exists()) {
				// deleted or moved to differing place => delete old std config
				delete(old);
			}
			if (newStdConfigFile != null) {
				copyFile(change.getNewFile(), newStdConfigFile);
			}
		}
	}

	/**
	 * A null src or dest does nothing. A backup is made only if dest already exists, and a null
	 * backup marks the copy as creating a new file. The operation is recorded only when the copy
	 * reports success, and not for an existing file left without backup (a tif), which a rollback
	 * would otherwise delete.
	 */
	private void copyFile(File src, File dest) throws IOException {
		if (src == null || dest == null) {
			return;
		}
		File backup = null;
		boolean existed = dest.exists();

		// create backup
		if (existed && backUpFolder != null) {
			backup = createBackup(dest);
		}

		// and do the actual copy
		if (FileOperations.copyFile(src, dest) && (backup != null || !existed)) {
			doneOperations.addCopy(dest, backup);
		}
	}

	/**
	 * A null or missing file does nothing and is not recorded. The backup is taken before
	 * deleting, if there is a backup folder; a failed delete throws so that processUpdate asks the user.
	 */
	private void delete(File f) throws IOException {
		if (f == null) {
			return;
		}
		if (!f.exists()) {
			return;
		}

		// create backup
		File backupFile = backUpFolder != null ? createBackup(f) : null;

		// delete the old file
		if (!f.delete()) {
			throw new IOException("Unable to delete file '" + f.getAbsolutePath() + "' during update");
		}
		doneOperations.addDelete(f, backupFile);
		log.debug("deleted file " + f.getAbsolutePath());
	}

	/**
	 * Returns null when no backup is made. A copy failure is rethrown unchecked and handled by
	 * processUpdate's catch.
	 */
	private File createBackup(File fileToBackup) {
		String fileName = fileToBackup.getName().toLowerCase();
		// Any .tif is skipped, but a .tiff only above 1,000,000 bytes.
		if (fileName.endsWith(".tif")
            || (fileName.endsWith(".tiff") && fileToBackup.length() > 1000000)) {
			// do NOT backup tifs for performance reason
			return null;
		}
		String originalPath = fileToBackup.getAbsolutePath();
		List<Pair<File, String>> folders = setupTargetPaths.getUpdateFolders();
		String folderLabel = null;
		String restPath = null;

		for (Pair<File, String> folder : folders) {
			if (originalPath.startsWith(folder.l.getAbsolutePath() + File.separator)) {
				folderLabel = folder.r;
				restPath = originalPath.substring(folder.l.getAbsolutePath().length());
				break;
			}
		}
		File targetFile;
		if (folderLabel != null) {
			// The path is mirrored under the folder's label: label "config" on /inst/cfg and file
			// /inst/cfg/a/b.properties give <backup>/config/a/b.properties. Files outside every
			// update folder are stored flat under a derived name.
			targetFile = new File(backUpFolder.getAbsolutePath() + File.separator + folderLabel + restPath);
		} else {
			targetFile = new File(backUpFolder.getAbsolutePath() + File.separator + IDAFileOperations.toFileName(fileToBackup));
		}
		try {
			// A repeated change finds the backup of the original already there and keeps it.
			if (!targetFile.exists()) {
				FileOperations.copyFile(fileToBackup, targetFile);
			}
		} catch (IOException e) {
			String err = "Error when trying to save original file '" + originalPath + "' during update for later rollback";
			log.error(err, e);
			throw new RuntimeException(err, e);
		}
		return targetFile;
	}

	private void doPropertySynchro(FileChange change) throws IOException {
		if (change.getUpdateOperation() == UpdateOperationEnum.AUTOMATIC_PROPERTY_SYNCHRONISATION
				&& change.getOwnFile() == null && change.getChangeOldToNew() == ChangeType.CONTENT) {
			// content change without an own user file: replace the old file with the new one, as there are no user settings
			change.setUpdateOperation(UpdateOperationEnum.FULL_UPDATE);
			doFullUpdate(change);
			return;
		}
		// create new properties containing all previous entries and all new entries
		Properties newProperties = new Properties();
		for (PropertyDiff diff : change.getPropertyDiffs()) {
			String finalValue = diff.getFinalValue();
			if (finalValue != null) {
				newProperties.put(diff.getKey(), finalValue);
			}
		}
		// Final values from the diffs take precedence; keys from the new file only fill the gaps.
		addMissingProperties(newProperties, change.getNewFile());

		File target = FileChangeTargetResolver.getTargetFile(change);
		// The merged content goes to target, so a user file at a different location is removed
		// (with backup).
		if (change.getOwnFile() != null && !Objects.equals(target, change.getOwnFile())) {
			delete(change.getOwnFile());
		}
		File backupFile = null;

		if (target != null) {
			if (target.exists() && backUpFolder != null) {
				backupFile = createBackup(target);
			}
			try {
				new PropertyIO().writePropertyFile(target, newProperties);
				log.debug("wrote synchronized properties file to '" + target.getAbsolutePath() + "'");
				doneOperations.addCopy(target, backupFile);
				updateStandardConfigs(change);
				increaseProgress();

			} catch (Exception e) {
				if (target.exists()) {
					if (System.currentTimeMillis() - target.lastModified() < 3000) {
						// assume the file was (partly) written before the failure => allow
						// rollback of write
						doneOperations.addCopy(target, backupFile);
					}
				}
				// Rethrown so processUpdate asks the user how to proceed.
				throw e;
			}
		}
	}

	private void addMissingProperties(Properties props, File newFile) {
		if (newFile == null || !newFile.exists()) {
			return;
		}
		Properties propsToAdd = new PropertyIO().readPropertyFile(newFile);
		for (Object key : propsToAdd.keySet()) {
			if (!props.containsKey(key)) {
				props.put(key, propsToAdd.get(key));
			}
		}
	}

	/**
	 * Counts as config when the file lies under an update folder whose label contains "config",
	 * such as "config" or "new_std_config".
	 */
	private boolean isConfigChange(FileChange fc) {
		File fileOldOrNew = fc.getFile();
		for(Pair<File, String> folder : FileChangeTargetResolver.getUpdateFolders()) {
		    if(folder.r.contains("config")&& fileOldOrNew.getAbsolutePath().startsWith(folder.l.getAbsolutePath() + File.separator)) {
		        return true;
		    }
		}
		return false;
	}

	private void increaseProgress() {
		processedFiles++;
		// For example, 5 of 20 files done gives progress 25.
		int progress = (int) ((float) processedFiles / filesToProcess * 100f);
		setProgress(progress);
	}

	/**
	 * @return the doneOperations
	 */
	public SetupTaskOperations getDoneOperations() {
		return doneOperations;
	}

	public UpdateState getUpdateState() {
		return state;
	}

	public File getBackUpFolder() {
		return backUpFolder;
	}


	public enum UpdateState {
		INITIALIZED,
		IN_PROGRESS,
		/**
		 * Set for a single skipped file; the loop resets it to IN_PROGRESS.
		 */
		ERROR,
		ERROR_SHOULD_ROLLBACK,
		DONE_WITH_SUCCESS,
		DONE_WITH_ERRORS,
		ROLLED_BACK
	}
}
