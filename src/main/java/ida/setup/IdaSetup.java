/*
 * Drives the setup program as a single shared instance, from the command line through to the
 * chosen operation. main starts logging and calls createAndStartUpdater, which parses the
 * arguments and runs setupIda. setupIda works in a fixed order: load frame, application info,
 * resource paths, optional config folder from the arguments, temp clean-up, language resources,
 * resource check, application folder lookup, configs, and finally the operation.
 * startSetupOperation then hands off to the updater, the installation panel or an operation choice
 * panel. The shared state is this singleton and the static WindowTools.appWindow, which passes
 * from the load frame to the setup window.
 */
package ida.setup;

import ida.base.ApplicationLogService;
import ida.base.Env;
import ida.base.IDAIcons;
import ida.base.StaticContext;
import ida.base.config.PathResolver;
import ida.base.config.PathVariableResolver;
import ida.base.gui.basement.UMH;
import ida.base.gui.basement.UserMessageHelper;
import ida.base.gui.basement.WindowTools;
import ida.core.ConfigFolderInfo;
import ida.gui.tools.LoadFrame;
import ida.gui.tools.mail.SupportMailService;
import ida.setup.diff.ChangeAnalyser;
import ida.setup.diff.FileChange;
import ida.setup.gui.InstallSettingsPanel;
import ida.setup.gui.SetupDialog;
import ida.setup.gui.SetupFrame;
import ida.setup.gui.SetupOperationChoicePanel;
import ida.setup.gui.SetupParentPanel;
import ida.setup.update.FileChangeTargetResolver;

import java.awt.Dimension;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Set;

import javax.swing.WindowConstants;

import org.apache.log4j.FileAppender;
import org.apache.log4j.Logger;

import tf.base.AMS;
import tf.base.ApplicationInfoObject;
import tf.base.HPLogManager;
import tf.base.LanguageResources;

public final class IdaSetup {
	private static final Logger log = Logger.getLogger(IdaSetup.class);
	/**
	 * Descriptor file in the base resource directory; verifyAllResourcesPresent compares the files
	 * it lists with the files actually found.
	 */
	public static final String IDA_RESOURCES_TXT = "idaResources.txt";
	/**
	 * Created lazily by getInstance and dropped by clearInstance, so the next getInstance starts
	 * with all fields unset.
	 */
	private static IdaSetup instance;

	/**
	 * Set at the start of setupIda. Once the application folder is known, UNKNOWN may turn into
	 * FULL_UPDATE or INSTALLATION, and initializeSetupWindow reads this value to choose between
	 * frame and dialog.
	 */
	public SetupOperation setupOperation = null;

	private VersionExtractor versionExtractor;
	private IdaSetupInitializer initializer;

	private SetupResourcePaths setupResourcePaths;
	private SetupTargetPaths setupTargetPaths;
	private IdaUpdater idaUpdater;

	/**
	 * Splash window shown while setup prepares; it is created in setupIda unless a config update
	 * runs inside an existing application window.
	 */
	private LoadFrame loadFrame;

	private SetupParentPanel setupParentPanel;
	// sollte ein dialog oder ein frame sein
	private Window setupWindow;


	/**
	 * Only written through setCompleted; nothing in this class reads it.
	 */
	private boolean isCompleted=false;


	public static void main(String[] args) {

		// staticInitApplicationInfoObject reads this flag: language resources are only enabled
		// when TEST_RUN is false.
		Env.TEST_RUN = false;
		// The appender writes to a setup log; once an application folder is found,
		// moveFileAppender moves logging into that application's log directory.
		FileAppender fa = ApplicationLogService.initLogging("IDASetup");

		// UNKNOWN lets setupIda choose the operation from whether an installation is found.
		createAndStartUpdater(args, SetupOperation.UNKNOWN, fa);
	}

	/**
	 * Static wiring that must precede setupIda: support reporting for UMH, no creation of missing
	 * property files, and parsing of the arguments into the SetupArguments singleton that
	 * isVisible and the path lookups read later.
	 */
	public static void createUpdater(String[] args) {
		UMH.supportService = SupportMailService::reportToSupport;
		StaticContext.CREATE_STD_PROPERTY_FILES_WHEN_MISSING = false;

		log.info("IDA AutoUpdater start initialize");
		SetupArguments.getInstance().eval(args);

		AMS.setApplicationMessengerService(new UserMessageHelper());
	}

	/**
	 * Returns setupIda's result. A RuntimeException is shown to the user, the visible load frame
	 * is disposed so no splash stays open, and false is returned; checked exceptions are not
	 * caught here.
	 */
	public static boolean createAndStartUpdater(String[] args, SetupOperation setupOperation, FileAppender fa) {
		createUpdater(args);
		try {
			return getInstance().setupIda(setupOperation,fa);
		} catch (RuntimeException e) {
			UMH.error(e.getMessage(), e, true);
			if (getInstance().loadFrame != null && getInstance().loadFrame.isVisible()) {
				getInstance().loadFrame.dispose();
			}
			return false;
		}

	}

	public static IdaSetup getInstance() {
		if (instance == null) {
			instance = new IdaSetup();
		}
		return instance;
	}

	/**
	 * Closes the current instance's windows, then clears the folder cache of
	 * FileChangeTargetResolver; the cache is cleared even when no instance exists.
	 */
	public static void clearInstance() {
		if (instance != null) {
			instance.closeDialogs();
			instance = null;
		}

		FileChangeTargetResolver.clearFolders();
	}

	/**
	 * Returns false on a non-Windows OS, when the resource check fails, or when an operation that
	 * needs an installation finds none; otherwise it returns startSetupOperation's result.
	 */
	public boolean setupIda(SetupOperation setupOperationParam, FileAppender fa) {
		this.setupOperation = setupOperationParam;

		if (!Env.isWindows()){
			log.warn("Update on other OS than Windows is not supported yet.");
			return false;
		}

		// A config update started while an application window exists reuses that window. Every
		// other case gets a new load frame, which becomes WindowTools.appWindow so
		// initializeSetupWindow can hide and dispose it later.
		if (setupOperation != SetupOperation.CONFIG_UPDATE || WindowTools.appWindow == null) {
			loadFrame = new LoadFrame(IDAIcons.getIconImage("icons/instruments/violinicon48.png"));
			loadFrame.initTitle("IDA Setup");
			loadFrame.setTextDrawer(g -> loadFrame.drawLoadFrameText(g, true));

			WindowTools.appWindow =loadFrame;
			loadFrame.setTitle("IDA Setup");

			// With the no-GUI option the frame is built but never shown.
			if (isVisible()) {
				loadFrame.setAlwaysOnTop(true);
				loadFrame.setVisible(true);
			}
		}
		// The initializer and the resource paths must exist before tryReadConfigFromArg, because
		// that method may already call readConfigs.
		initializer = new IdaSetupInitializer();
		initializer.staticInitApplicationInfoObject();
		setupResourcePaths = new SetupResourcePaths();
		tryReadConfigFromArg();

		// Resources unpacked under the TMP directory are registered for deletion when the JVM
		// exits.
		File baseResourceDir = setupResourcePaths.getBaseResourceDir();
		if (isInstallFromTemp(baseResourceDir)) {
			markForDeletion(baseResourceDir);
		}
		readLanguageResources();

		// The check can be skipped by option. On failure the message blocks until acknowledged,
		// all windows close, and setup ends with false.
		if (!SetupArguments.getInstance().hasOption(SetupArguments.OPTION_NO_RESOURCE_CHECK)) {
			try {
				verifyAllResourcesPresent();
			} catch (ResourceVerificationException e) {
				// The two-argument form is only used when an underlying read error exists.
				if (e.getCause() == null) {
					UMH.blockingError(e.getMessage());
				} else {
					UMH.blockingError(e.getMessage(), e);
				}
				closeDialogs();
				return false;
			}
		}
		setupTargetPaths = new SetupTargetPaths();
		versionExtractor = new VersionExtractor(getSetupTargetPaths(),getSetupResourcePaths());
		String appFolderStr = SetupArguments.getInstance().getArgument(SetupArguments.ARG_IDA_FOLDER_APPLICATION);
		// May return null when no installation is found for the given or default folder.
		File appFolder = setupTargetPaths.initAppFolder(appFolderStr);
		// These four operations act on an existing installation; INSTALLATION and UNKNOWN can run
		// without one.
		boolean requiresExistingInstallation = Set.of(SetupOperation.FULL_UPDATE, SetupOperation.CONFIG_UPDATE, SetupOperation.DEINSTALLATION, SetupOperation.REPAIR).contains(setupOperation);
		if (appFolder == null && requiresExistingInstallation) {
			// Only a GUI run can ask the user for the folder; a headless run ends here with false.
			if (isVisible()) {
				UMH.blockingInfo(SetupTargetPaths.NO_IDA_DIR_FOUND.getTranslation());
				appFolder = SetupTargetPaths.askUserForAppDir(null, true);
			}
			if (appFolder == null) {
				closeDialogs();
				return false;
			}
		}
		// Found installation: target paths come from it, configs are read (a no-op if
		// tryReadConfigFromArg already read them), logging moves there, and UNKNOWN becomes
		// FULL_UPDATE. For example, a run without arguments on a machine with an installation
		// performs a full update.
		if (appFolder != null) {
			setupTargetPaths.initFromAppFolder(appFolder, false);
			readConfigs();
			if (fa != null) {
				moveFileAppender(fa);
			}
			if (setupOperation == SetupOperation.UNKNOWN) {
				setupOperation = SetupOperation.FULL_UPDATE;
			}
		}
		else if (setupOperation == SetupOperation.UNKNOWN) {
			setupTargetPaths.initStandardInstallationFolder(appFolderStr);
			readConfigs();
			setupOperation = SetupOperation.INSTALLATION;
		}
		return startSetupOperation(setupOperation);
	}


	/**
	 * Also passed as the callback of the operation choice panel. The three update kinds share one
	 * IdaUpdater, which is kept for getIdaUpdater; UNKNOWN falls through to the choice panel.
	 */
	public boolean startSetupOperation(SetupOperation setupOperation) {
		switch (setupOperation) {
			case FULL_UPDATE:
			case CONFIG_UPDATE:
			case REPAIR:
				idaUpdater = new IdaUpdater(setupResourcePaths, setupTargetPaths, setupOperation,versionExtractor);
				return idaUpdater.initializeUpdate();
			case DEINSTALLATION: return initializeUninstallation();
			case INSTALLATION: return initializeInstallation();
			default: return initializeUserSetupOperationChoicePanel();
		}
	}

	/**
	 * Switches to another application folder. It needs setupIda to have run, because
	 * setupTargetPaths and versionExtractor are created there. Resolvers are prepared, target
	 * paths are rebuilt, and cached versions are cleared so they are extracted again; the result
	 * of startSetupOperation is discarded.
	 */
	public void reinitialize(File newAppFolder, SetupOperation setupOperation) {
		PathResolver.prepareReinit();
		PathVariableResolver.getInstance().prepareReinit();
		setupTargetPaths.initFromAppFolder(newAppFolder, true);
		versionExtractor.clearVersions();

		startSetupOperation(setupOperation);
	}

	private boolean initializeUninstallation(){
		throw new UnsupportedOperationException("Uninstall of Ida is not yet implemented");
	}

	private boolean initializeInstallation() {
		// The file changes are computed before any window exists and handed to the settings panel.
		List<FileChange> changes = new ChangeAnalyser(setupTargetPaths, setupResourcePaths, true, false).analyseChanges();
		InstallSettingsPanel installSettingsPanel = new InstallSettingsPanel(changes);

		// Without a GUI there is neither a window nor a parent panel to show the page in.
		Window w = initializeSetupView();
		if (w != null) {
			getSetupParentPanel().setMainPanelF(installSettingsPanel);
			w.setVisible(true);
		}
		return true;
	}

	/**
	 * In GUI mode the panel calls startSetupOperation with the user's choice. Headless runs pick
	 * FULL_UPDATE when an application folder is known, otherwise INSTALLATION.
	 */
	private boolean initializeUserSetupOperationChoicePanel(){
		if (isVisible()) {
			SetupOperationChoicePanel setupPanel = new SetupOperationChoicePanel(this::startSetupOperation);
			setupPanel.init(setupTargetPaths.getAppFolder());
			getSetupParentPanel().setMainPanelF(setupPanel);
			setupWindow.setVisible(true);
			return true;
		}
		return startSetupOperation(setupTargetPaths.getAppFolder() != null ? SetupOperation.FULL_UPDATE : SetupOperation.INSTALLATION);
	}

	/**
	 * Builds a new parent panel and window on each call in GUI mode; in no-GUI mode setupWindow is
	 * never assigned, so null is returned.
	 */
	public Window initializeSetupView() {
		if (isVisible()) {
			setupParentPanel = new SetupParentPanel();
			setupWindow = initializeSetupWindow(setupParentPanel);
		}
		return setupWindow;
	}

	/**
	 * Config updates get a dialog; other operations get a frame whose close ends the JVM. The old
	 * appWindow is hidden, appWindow is switched to the new window, and only after sizing and
	 * centering is the old window disposed.
	 */
	private Window initializeSetupWindow(SetupParentPanel parentPanel) {
		Window setupWindow;
		if (setupOperation != SetupOperation.CONFIG_UPDATE) {
			SetupFrame setupFrame = new SetupFrame(parentPanel);
			setupFrame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
			setupWindow = setupFrame;
		} else {
			setupWindow = new SetupDialog(parentPanel);
		}
		Window toClose = null;
		if (WindowTools.appWindow != null && WindowTools.appWindow.isVisible()) {
			toClose = WindowTools.appWindow;
			toClose.setVisible(false);
		}
		WindowTools.appWindow =setupWindow;
		setupWindow.setSize(new Dimension(900, 600));
		WindowTools.centerWindow(setupWindow);
		if (toClose != null) {
			toClose.dispose();
		}
		return setupWindow;
	}

	/**
	 * The new logger named "update" is created in the application log directory from the old
	 * appender; reassigning the parameter only affects the debug message.
	 */
	private void moveFileAppender(FileAppender fileAppender) {
		File oldFile = new File(fileAppender.getFile());

		fileAppender = HPLogManager.createFileLogger(ApplicationLogService.getLogDirectory(), "update", fileAppender, true);
		if (fileAppender != null) {
			log.debug("Moved file logger from '" + oldFile.getAbsolutePath() + "' to '" + fileAppender.getFile() + "'");
		}
	}

	/**
	 * Each window is disposed only if it exists and is visible.
	 */
	void closeDialogs() {
		closeWaitDialog();
		if (setupWindow != null && setupWindow.isVisible()) {
			setupWindow.dispose();
		}
	}

	private void closeWaitDialog() {
		if (loadFrame != null && loadFrame.isVisible()) {
			loadFrame.dispose();
		}
	}

	/**
	 * Plain prefix test on the absolute path: with TMP = C:\Temp, the directory C:\Temp\setup
	 * matches.
	 */
	private boolean isInstallFromTemp(File baseResourceDir) {
		return baseResourceDir != null && baseResourceDir.isDirectory() &&
				baseResourceDir.getAbsolutePath().startsWith(System.getenv("TMP"));
	}

	/**
	 * Expected files come from the descriptor, resolved against the base directory; actual files
	 * come from ResourceCollector. For expected {a,b} and actual {a,c}, the sizes match, so there
	 * is no count line, but "Missing …/b" and "Unknown …/c" are added and the exception is thrown.
	 */
	private void verifyAllResourcesPresent() throws ResourceVerificationException {
		ResourceCollector resourceCollector = new ResourceCollector();

		File resourceFile = new File(setupResourcePaths.getBaseResourceDir(), IDA_RESOURCES_TXT);
		if (!resourceFile.isFile()) {
			throw new ResourceVerificationException("missing resource descriptor under " + resourceFile.getAbsolutePath());
		}
		Set<File> expectedFiles;
		try {
			expectedFiles = resourceCollector.readFromFile(resourceFile, setupResourcePaths.getBaseResourceDir());
		} catch (IOException e) {
			throw new ResourceVerificationException("Could not read files from " + resourceFile.getAbsolutePath(), e);
		}
		Set<File> actualFiles = resourceCollector.collect(setupResourcePaths);

		StringBuilder err = new StringBuilder();
		if (expectedFiles.size() != actualFiles.size()) {
			err.append("Expected ").append(expectedFiles.size()).append(" files, but found ").append(actualFiles.size()).append("\n");
		}
		expectedFiles.stream()
				.filter(e -> !actualFiles.contains(e))
				.forEach(missingFile -> err.append("Missing ").append(missingFile.getAbsolutePath().replace('\\', '/')).append("\n"));
		actualFiles.stream()
				.filter(e -> !expectedFiles.contains(e))
				.forEach(unknownFile -> err.append("Unknown ").append(unknownFile.getAbsolutePath().replace('\\', '/')).append("\n"));
		if (err.length() > 0) {
			throw new ResourceVerificationException(err.toString());
		}
	}

	/**
	 * Children are registered before their parent. deleteOnExit deletes in reverse order of
	 * registration, so each directory is already empty when its turn comes; listFiles returns null
	 * for plain files, which ends the recursion.
	 */
	private static void markForDeletion(File fileOrDir) {
		File[] files = fileOrDir.listFiles();
		if (files != null) {
			for (File child : files) {
				markForDeletion(child);
			}
		}
		fileOrDir.deleteOnExit();
	}

	static boolean isVisible() {
		return !SetupArguments.getInstance().hasOption(SetupArguments.OPTION_NO_GUI);
	}

	/**
	 * The guard stops a config read from the arguments from being repeated after the application
	 * folder is resolved.
	 */
	private void readConfigs() {
		if (!initializer.isConfigRead()) {
			log.info("Start reading configs");
			initializer.readConfigs();
			initializer.initFromConfigs();
		}
	}

	/**
	 * If the new standard config folder exists, its language directory is used and reading is
	 * switched on before initialize; otherwise initialize runs with the current settings.
	 */
	private void readLanguageResources() {
		File newConfigsBaseDir = setupResourcePaths.getNewStandardConfigDir();
		if (newConfigsBaseDir != null && newConfigsBaseDir.exists()) {
			ConfigFolderInfo newConfigs = new ConfigFolderInfo(newConfigsBaseDir);
			ApplicationInfoObject.getInstance().setLanguageResourceDirectory(newConfigs.getLanguageResourceDirectory());
			StaticContext.READ_LANGUAGE_RESOURCES = true;
		}
		LanguageResources.initialize();
	}

	/**
	 * A missing argument or a folder that does not exist is only logged. Otherwise the folder
	 * becomes the main config folder and configs are read at once, which turns later readConfigs
	 * calls into no-ops.
	 */
	private void tryReadConfigFromArg() {
		String configFolderStr = SetupArguments.getInstance().getArgument(SetupArguments.ARG_IDA_FOLDER_CONFIG);
		if (configFolderStr == null) {
			return;
		}
		File configFolder = new File(configFolderStr);
		if (!configFolder.exists()) {
			log.info("configs defined via argument userConfigFolder=" + configFolderStr + " not found under '" + configFolder.getAbsolutePath() + "'");
			return;
		}
		log.info("configs defined via argument userConfigFolder=" + configFolderStr + " found under '" + configFolder.getAbsolutePath() + "'");
		ConfigFolderInfo.setMainConfigFolderInfo(new ConfigFolderInfo(configFolder));
		readConfigs();
	}

	/**
	 * Instances are only created through getInstance.
	 */
	private IdaSetup() {}

	///Getters and setters
	public VersionExtractor getVersionExtractor() { return versionExtractor; }

	public SetupOperation getSetupOperation() {
		return setupOperation;
	}

	public IdaSetupInitializer getInitializer() {
		return initializer;
	}

	public SetupResourcePaths getSetupResourcePaths() {
		return setupResourcePaths;
	}

	public SetupTargetPaths getSetupTargetPaths() {
		return setupTargetPaths;
	}

	public IdaUpdater getIdaUpdater() {
		return idaUpdater;
	}

	public LoadFrame getLoadFrame() {
		return loadFrame;
	}

	public SetupParentPanel getSetupParentPanel() {
		return setupParentPanel;
	}

	public Window getSetupWindow() {
		return setupWindow;
	}

	public boolean isCompleted() {
		return isCompleted;
	}

	public void setCompleted(boolean completed) {
		isCompleted = completed;
	}

	/**
	 * setupIda shows the message with or without the cause, depending on which constructor was
	 * used.
	 */
	private static class ResourceVerificationException extends IOException {
		public ResourceVerificationException(String msg) { super(msg); }
		public ResourceVerificationException(String msg, Throwable cause) { super(msg, cause); }
	}
}
