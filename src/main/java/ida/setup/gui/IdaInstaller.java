/*
 * Runs a SetupTask over the given file changes and reports its end through a future.
 * startInstallation shows a progress panel when a parent panel exists, registers a state listener
 * and starts the task. When the task's state reaches DONE, finishInstallation completes the future
 * with the update state and replaces the main panel with the shortcut panel.
 */
package ida.setup.gui;

import ida.setup.IdaSetup;
import ida.setup.diff.FileChange;
import ida.setup.update.SetupTask;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.apache.log4j.Logger;

import tf.base.Trans;

public class IdaInstaller {

    private static final Logger log = Logger.getLogger(IdaInstaller.class);
    private static final Trans INSTALLATION_SUCCESSFUL = new Trans("INSTALLATION_SUCCESSFUL", "Installation erfolgreich.");

    /**
     * Stays null when no parent panel exists. It is also handed to the shortcut panel as the panel
     * to return to.
     */
    private SetupProgressPanel progressPanel;

    public CompletableFuture<SetupTask.UpdateState> startInstallation(List<FileChange> changes) {
        IdaSetup setup = IdaSetup.getInstance();
        final SetupTask setupTask = new SetupTask(setup.getSetupTargetPaths(), setup.getVersionExtractor(), null, changes);
        SetupParentPanel setupParentPanel = setup.getSetupParentPanel();
        if (setupParentPanel != null) { // show progress on main panel
            progressPanel = new SetupProgressPanel(setup.getSetupTargetPaths(), null);
            progressPanel.registerTask(setupTask, SetupProgressPanel.UPDATE);
            setupParentPanel.setMainPanelF(progressPanel);
        }
        CompletableFuture<SetupTask.UpdateState> future = new CompletableFuture<>();
        setupTask.addPropertyChangeListener(evt -> {
            // Only the change to DONE ends the installation; the new state is compared through its
            // string form.
            if (evt.getPropertyName().equals("state") && evt.getNewValue().toString().equals("DONE")) {
                finishInstallation(setupTask, future);
            }
        });
        log.info("Starting update progress");
        setupTask.execute();
        return future;
    }

    private void finishInstallation(SetupTask setupTask, CompletableFuture<SetupTask.UpdateState> updateFuture) {
        log.info("End of update, state: " + setupTask.getUpdateState());
        // Both DONE_WITH_SUCCESS and DONE_WITH_ERRORS complete the future and show the same
        // message. Any other state is only logged, and the future is not completed here.
        if (setupTask.getUpdateState() == SetupTask.UpdateState.DONE_WITH_SUCCESS || setupTask.getUpdateState() == SetupTask.UpdateState.DONE_WITH_ERRORS) {
            if (progressPanel != null) {
                // show success! on setup panel
                log.info("Showing user success info");
                progressPanel.showUpdateResult(INSTALLATION_SUCCESSFUL);
            }
            updateFuture.complete(setupTask.getUpdateState());
            SetupParentPanel setupParentPanel = IdaSetup.getInstance().getSetupParentPanel();
            if (setupParentPanel != null) {
                setupParentPanel.setMainPanelL(new IdaShortcutPanel(progressPanel));
            }
        } else log.error("received DONE, but is in state " + setupTask.getUpdateState());

    }

}
