/*
 * Runs an update of an installation in two phases. First, initializeUpdate checks write rights on
 * the app folder and waits until the application's lock file can be taken, which a config-only
 * update skips. It then computes the file changes and may show a settings panel. Second,
 * startUpdate creates a backup folder and runs a SetupTask as a SwingWorker. When the task reports
 * DONE, finishUpdate either zips the backup and completes the returned future, or starts a
 * RollbackTask from the task's recorded operations. startRollback(File) replays a stored backup to
 * undo an earlier update. initializeUpdate must run first, because startUpdate reads the changes
 * it stores.
 */
package ida.setup;

import ida.base.ReleaseInfos;
import ida.base.config.PathResolver;
import ida.base.gui.basement.UMH;
import ida.core.IDAFileLock;
import ida.folders.Zipper;
import ida.setup.diff.ChangeAnalyser;
import ida.setup.diff.FileChange;
import ida.setup.gui.SetupParentPanel;
import ida.setup.gui.SetupProgressPanel;
import ida.setup.gui.UpdateSettingsPanel;
import ida.setup.update.RollbackTask;
import ida.setup.update.SetupTask;
import ida.setup.update.SetupTaskOperations;
import ida.setup.update.SetupTaskOperationsXMLReader;

import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;

import javax.swing.SwingWorker;

import org.apache.log4j.Logger;

import tf.base.HPLogManager;
import tf.base.Trans;

/**
 * Main class for IDA update module. 
 */
public class IdaUpdater {
    private static final Logger log = Logger.getLogger(IdaUpdater.class);

    private static final Trans IDA_ALREADY_RUNNING = new Trans("IDA_ALREADY_RUNNING", "Bitte beenden Sie IDA und fahren sie dann mit dem Update fort");
    /**
     * The %s placeholder receives the absolute path of the app folder, both in the log text and in
     * the text shown to the user.
     */
    private static final Trans NO_WRITE_PERMISSION = new Trans("NO_WRITE_PERMISSION", "Keine Schreiberlaubnis im Programmpfad '%s'. Bitte starten sie das Update mit Administratorrechten!");
    private static final Trans UPDATE_SUCCESSFUL = new Trans("UPDATE_SUCCESSFUL", "Update erfolgreich.");
    private static final Trans UPDATE_ROLLED_BACK = new Trans("UPDATE_ROLLED_BACK", "Update wurde nach Fehler zurückgerollt");

    private final SetupResourcePaths setupResourcePaths;
    private final SetupTargetPaths setupTargetPaths;
    private final SetupOperation setupOperation;
    private final VersionExtractor versionExtractor;

    /**
     * Holds the update task and is replaced by the rollback task when a rollback starts, so
     * getCurrentTask returns whichever worker ran last.
     */
    private SwingWorker<?, ?> currentTask;
    private UpdateSettingsPanel settingsPanel;
    private SetupProgressPanel progressPanel;
    /**
     * Stays null until initializeUpdate runs, and startUpdate dereferences it.
     */
    private List<FileChange> changes;

    /**
     * Returns false when the user cancels the wait for the lock. Otherwise it returns true only if
     * at least one FileChange was found, so an empty analysis tells the caller there is nothing to
     * start. Missing write rights end the process before any return.
     */
    public boolean initializeUpdate() {
        initLog(setupTargetPaths);
        if (!ensureRights(setupTargetPaths)) {
            return false;
        }

        // A CONFIG_UPDATE goes on without taking the lock file, while every other operation blocks
        // here until the lock is free or the user cancels.
        if (setupOperation != SetupOperation.CONFIG_UPDATE) {
            if (!ensureIdaDisabled()) {
                return false;
            }
        }

        // check differences in files
        changes = new ChangeAnalyser(setupTargetPaths, setupResourcePaths, true, true).analyseChanges();

        if (isVisible()) {
            log.debug("showing update frame");
            settingsPanel = new UpdateSettingsPanel(changes);
            // For a config-only update the window is shown only when the settings panel recommends
            // a user-defined update. Other operations always show it in GUI mode.
            if (setupOperation != SetupOperation.CONFIG_UPDATE || settingsPanel.isRecommendUserDefinedUpdate()) {
                Window setupWindow = IdaSetup.getInstance().initializeSetupView();
                SetupParentPanel parentPanel = IdaSetup.getInstance().getSetupParentPanel();
                if (parentPanel != null) {
                    parentPanel.setMainPanelL(settingsPanel);
                }
                if (setupWindow != null) {
                    setupWindow.setVisible(true);
                }
            }
        }
        return !changes.isEmpty();
    }

    private void initLog(SetupTargetPaths updatePaths) {
        String from = versionExtractor.getOldVersion(true);
        log.info("Update '" + updatePaths.getAppFolder().getAbsolutePath() + "' from version '" + from + "' to '" + versionExtractor.getNewReleaseVersion() + "'");
        File config = updatePaths.getConfigFolder();
        if (config != null && config.exists()) {
            log.info("Config folder for update: " + config.getAbsolutePath());
        } else {
            log.info("No config folder found");
        }
    }

    /**
     * When the app folder is not writable, it logs and shows the error, then ends the process with
     * exit status 0.
     */
    private boolean ensureRights(SetupTargetPaths updatePaths) {
        if (!updatePaths.canWriteAppFolder()) {
            String afStr = updatePaths.getAppFolder().getAbsolutePath();
            log.error(NO_WRITE_PERMISSION.getTranslationLog(afStr));
            UMH.error(NO_WRITE_PERMISSION.getTranslation(afStr), null, true);
            System.exit(0);
            return false;
        }
        return true;
    }

    /**
     * Keeps asking while the lock file cannot be opened for writing. Choosing continue, or getting
     * a null answer, tries again. Only the cancel option closes the dialogs and returns false.
     */
    private boolean ensureIdaDisabled() {
        while (!IDAFileLock.openIDALockFileWriter()) {
            String continueOption = UMH.CONTINUE.getTranslation();
            String cancel = UMH.CANCEL.getTranslation();
            String option = UMH.ask(UMH.msg(IDA_ALREADY_RUNNING).extraOps(List.of(continueOption, cancel)).noDefaultOption(true));
            if (option != null && option.equals(cancel)) {
                IdaSetup.getInstance().closeDialogs();
                return false;
            }
        }
        return true;
    }

    /**
     * The GUI counts as visible unless the no_gui option was passed. The option is read from the
     * shared SetupArguments instance.
     */
    static boolean isVisible() {
        return !SetupArguments.getInstance().hasOption(SetupArguments.OPTION_NO_GUI);
    }

    public CompletableFuture<SetupTask.UpdateState> startUpdate() {
        Object oldVersion = ReleaseInfos.shortFormat(versionExtractor.getOldVersion(true));
        Object newVersion = versionExtractor.getNewVersionShort();
        // Builds a name from the date-time string, the old and new short versions and the
        // operation name, for example
        // IDAUpdate_<datetime>_1.2-to-1.3-FULL_UPDATE_BackupOriginalFiles.
        String fn = String.format("IDAUpdate_%s_%s-to-%s-%s_BackupOriginalFiles", HPLogManager.getDateTime(), oldVersion, newVersion, setupOperation.name());
        File backupFolder = new File(PathResolver.getAppDataLocalDir(), fn);
        // A failed mkdirs only logs a warning, and the task still receives this folder.
        if (!backupFolder.mkdirs()) {
            log.warn("Could not create backup folder under '" + backupFolder.getAbsolutePath() + "'");
        }

        SetupTask setupTask = new SetupTask(setupTargetPaths, versionExtractor, backupFolder, changes);
        currentTask = setupTask;

        SetupParentPanel parentPanel = IdaSetup.getInstance().getSetupParentPanel();
        // A progress panel is created only when a parent panel exists. Without a GUI,
        // progressPanel stays null and the later steps check for that.
        if (parentPanel != null) {
            progressPanel = new SetupProgressPanel(setupTargetPaths, backupFolder);
            progressPanel.registerTask(currentTask, SetupProgressPanel.UPDATE);
            parentPanel.setMainPanelF(progressPanel);
        }

        CompletableFuture<SetupTask.UpdateState> future = new CompletableFuture<>();
        // SwingWorker fires a "state" property change whose new value is StateValue.DONE once the
        // background work ends. Comparing through toString matches that enum constant.
        currentTask.addPropertyChangeListener(evt -> {
            if (evt.getPropertyName().equals("state") && evt.getNewValue().toString().equals("DONE")) {
                finishUpdate(setupTask, future);
            }
        });
        // Logs the number of FileChange entries and the sum of their change sizes. For example,
        // entries holding 3 and 4 changes log "2 fileChanges (7 effective files changed)".
        log.info(String.format("Starting update progress with %s fileChanges (%s effective files changed)",
                changes.size(),
                changes.stream().mapToInt(FileChange::getChangesSize).sum()));
        // execute only schedules the worker, so the future goes back to the caller before the
        // update has finished.
        setupTask.execute();
        return future;
    }

    /**
     * ERROR_SHOULD_ROLLBACK passes the same future on to the rollback, which completes it with
     * ROLLED_BACK. DONE_WITH_SUCCESS and DONE_WITH_ERRORS both show the success text, zip the
     * backup and complete the future with that state. Any other state is only logged.
     */
    private void finishUpdate(SetupTask setupTask, CompletableFuture<SetupTask.UpdateState> updateFuture) {
        versionExtractor.clearVersions();
        log.info("End of update, state: " + setupTask.getUpdateState());
        if (setupTask.getUpdateState() == SetupTask.UpdateState.ERROR_SHOULD_ROLLBACK) {
            startRollback(setupTask.getDoneOperations(), updateFuture);
        } else if (setupTask.getUpdateState() == SetupTask.UpdateState.DONE_WITH_SUCCESS || setupTask.getUpdateState() == SetupTask.UpdateState.DONE_WITH_ERRORS) {
            if (progressPanel != null) {
                log.info("Showing user success info");
                progressPanel.showUpdateResult(UPDATE_SUCCESSFUL);
            }
            zipBackupFolder(setupTask.getBackUpFolder());
            IdaSetup.getInstance().setCompleted(true);
            updateFuture.complete(setupTask.getUpdateState());
        } else {
            log.error("received DONE, but is in state " + setupTask.getUpdateState());
        }
    }

    /**
     * Reuses updateFuture when one is given and otherwise creates a new future, as for the
     * file-based rollback that passes null. setCompleted(false) holds until the rollback task
     * reports DONE and finishRollback sets it back to true.
     */
    private CompletableFuture<SetupTask.UpdateState> startRollback(SetupTaskOperations ops, CompletableFuture<SetupTask.UpdateState> updateFuture) {
        log.info("Start rollback task for " + ops.getOperations().size() + " files from version '" + ops.getToVersion() + "' back to version '" + ops.getFromVersion() + "'");
        RollbackTask rollbackTask = new RollbackTask(ops);
        if (progressPanel != null) {
            progressPanel.registerTask(rollbackTask, SetupProgressPanel.ROLLBACK);
        }
        CompletableFuture<SetupTask.UpdateState> rollbackFuture = Objects.requireNonNullElseGet(updateFuture, CompletableFuture::new);
        rollbackTask.addPropertyChangeListener(evt -> {
            if (evt.getPropertyName().equals("state") && evt.getNewValue().toString().equals("DONE")) {
                finishRollback();
                rollbackFuture.complete(SetupTask.UpdateState.ROLLED_BACK);
            }
        });
        currentTask = rollbackTask;
        IdaSetup.getInstance().setCompleted(false);
        rollbackTask.execute();
        return rollbackFuture;
    }

    private void finishRollback() {
        if (progressPanel != null) {
            progressPanel.showUpdateResult(UPDATE_ROLLED_BACK);
        }
        versionExtractor.clearVersions();
        IdaSetup.getInstance().setCompleted(true);
    }

    /**
     * Packs the folder's entries into a sibling "<name>.zip" and deletes the folder afterwards. If
     * packing throws IOException, the folder stays and only a warning is logged. A folder that
     * does not exist is skipped.
     */
    private void zipBackupFolder(File backUpFolder) {
        if (backUpFolder != null && backUpFolder.isDirectory()) {
            File target = new File(backUpFolder.getParentFile(), backUpFolder.getName() + ".zip");
            try {
                File[] files = backUpFolder.listFiles();
                if (files != null) {
                    log.info("zipping backup to " + target.getAbsolutePath());
                    Zipper.packFiles(List.of(files), target);
                    log.info("deleting backup directory " + backUpFolder.getAbsolutePath());
                    deleteAll(backUpFolder);
                }
            } catch (IOException e) {
                log.warn("cannot zip backup folder in " + backUpFolder.getAbsolutePath(), e);
            }
        }
    }

    /**
     * Deletes depth-first. A directory is removed only when every child was deleted, and otherwise
     * false propagates upward. For a plain file, listFiles returns null, so the file is deleted
     * directly.
     */
    private static boolean deleteAll(File fileOrDir) {
        File[] files = fileOrDir.listFiles();
        boolean allDeleted = true;
        if (files != null) {
            for (File child : files) {
                if (!deleteAll(child)) {
                    allDeleted = false;
                }
            }
        }
        if (allDeleted) {
            boolean deleted = fileOrDir.delete();
            if (!deleted) {
                log.warn("Could not delete " + fileOrDir.getAbsolutePath());
            }
            return deleted;
        }
        return false;
    }

    /**
     * Accepts a backup zip or directory. Versions are cleared first, so getOldVersion below reads
     * them again. It throws IllegalArgumentException when the backup is missing, lacks the
     * description XML, or was made for a to-version other than the installed one.
     */
    public CompletableFuture<SetupTask.UpdateState> startRollback(File backup) {
        versionExtractor.clearVersions();
        if (backup == null || !backup.exists()) {
            throw new IllegalArgumentException("backupZip must be an existing zip file or directory");
        }
        String fn = backup.getName();
        if (backup.isFile() && fn.endsWith(".zip")) {
            // Strips the four characters of ".zip", so "backup.zip" is unpacked into a sibling
            // folder named "backup".
            File unpacked = new File(backup.getParentFile(), fn.substring(0, fn.length() - 4));
            Zipper.unpackFiles(backup, unpacked);
            backup = unpacked;
        }

        File updateDesc = new File(backup, SetupTask.UPDATE_DESCRIPTION_FILE_NAME);
        if (!updateDesc.isFile()) {
            throw new IllegalArgumentException("missing update description xml file under '" + updateDesc.getAbsolutePath() + "'");
        }
        SetupTaskOperations ops = new SetupTaskOperationsXMLReader().readObject(updateDesc);
        String currentVersion = versionExtractor.getOldVersion(true);
        if (!currentVersion.equals(ops.getToVersion())) {
            throw new IllegalArgumentException(String.format("The given backup can be used to rollback a version from '%s' to '%s', but current version of the installation at '%s' is '%s'",
                    ops.getToVersion(), ops.getFromVersion(), setupTargetPaths.getAppFolder().getAbsolutePath(), currentVersion));
        }
        // Passing null makes the rollback create and return its own future.
        return startRollback(ops, null);
    }

    public IdaUpdater(SetupResourcePaths setupResourcePaths, SetupTargetPaths setupTargetPaths, SetupOperation setupOperation, VersionExtractor versionExtractor) {
        this.setupResourcePaths = setupResourcePaths;
        this.setupTargetPaths = setupTargetPaths;
        this.setupOperation = setupOperation;
        this.versionExtractor = versionExtractor;
    }


    public SetupResourcePaths getSetupResourcePaths() {
        return setupResourcePaths;
    }

    public SetupTargetPaths getSetupTargetPaths() {
        return setupTargetPaths;
    }

    public SetupOperation getSetupOperation() {
        return setupOperation;
    }

    public VersionExtractor getVersionExtractor() {
        return versionExtractor;
    }

    public SwingWorker<?, ?> getCurrentTask() {
        return currentTask;
    }

    public UpdateSettingsPanel getSettingsPanel() {
        return settingsPanel;
    }

    public SetupProgressPanel getProgressPanel() {
        return progressPanel;
    }

    public List<FileChange> getChanges() {
        return changes;
    }
}
