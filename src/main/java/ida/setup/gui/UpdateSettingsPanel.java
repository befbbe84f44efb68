/*
 * Builds the first update step, which shows the old and new version, a summary of pending file
 * changes and the config folder, and lets the user start the update directly or go on to per-file
 * settings. The constructor filters the conflicted changes, then getInfoText builds the summary
 * and sets canUpdate, onlyRepair and possibly recommendUserDefinedUpdate as side effects. The
 * checkbox and continue button are created only after that, because both read those flags.
 * Toggling the checkbox relabels the button, and the button either opens
 * UserDefinedUpdateTablePanel or calls the updater's startUpdate.
 */
package ida.setup.gui;

import ida.base.IDAStringOperations;
import ida.base.ReleaseInfos;
import ida.base.data.links.ExternalLink;
import ida.base.data.links.LinkType;
import ida.gui.tools.LinkLabel;
import ida.setup.IdaSetup;
import ida.setup.IdaUpdater;
import ida.setup.VersionExtractor;
import ida.setup.diff.FileChange;

import info.clearthought.layout.TableLayout;

import java.awt.Component;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import org.apache.log4j.Logger;

import tf.base.Trans;

public class UpdateSettingsPanel extends SetupSettingsPanel {

	private static final Logger log = Logger.getLogger(UpdateSettingsPanel.class);

	private static final long serialVersionUID = 1L;

	private static final Trans CONFIG_FOLDER = new Trans("CONFIG_FOLDER", "IDA-Konfigurationsverzeichnis: ");
	private static final Trans OLD_VERSION = new Trans("OLD_VERSION", "Alte Version: %s");
	private static final Trans NEW_VERSION = new Trans("NEW_VERSION", "Neue Version: %s");
	private static final Trans SUPPORT_HINT = new Trans("SUPPORT_HINT", "Bitte kontaktieren Sie den Support, damit wir Ihnen bei der manuellen Synchronisation behilflich sein k\u00f6nnen.");
	private static final Trans FILE_CHANGE_OVERVIEW = new Trans("FILE_CHANGE_OVERVIEW",
			"Es gibt %d ge\u00e4nderte Dateien in %d Kategorien, davon stehen %d Konfigurationsdateien in Konflikt mit eigenen \u00c4nderungen.");
	private static final Trans NO_UPDATE_NECESSARY = new Trans("NO_UPDATE_NECESSARY", "IDA ist auf dem aktuellen Stand.");
	private static final Trans MISSING_BASELINE = new Trans("MISSING_BASELINE", """
			Es wurde keine Standardkonfiguration der Version '%s' mehr gefunden, so dass nicht ermittelt werden kann,
			welche benutzerspezifischen Einstellungen vorgenommen wurden (genutzte Vergleichsversion: '%s').
			F\u00fcr ein sicheres Update wenden Sie sich bitte an den Support.""");

	private static final Trans USER_DEFINED = new Trans("USER_DEFINED", "Benutzerdefiniertes Update");
	private static final Trans RECOMMENDED = new Trans("RECOMMENDED", "empfohlen");

	public static final Trans CONTINUE_TO_FILE_SETTINGS = new Trans("CONTINUE_TO_FILE_SETTINGS", "Weiter zu Datei-Einstellungen");

	public static final Trans DO_REPAIR = new Trans("DO_REPAIR", "IDA reparieren");

	/**
	 * Top-level changes whose isConflicted is true; children are not inspected. Its size appears
	 * in the summary and decides whether the preselected checkbox stays editable.
	 */
	private final List<FileChange> conflicts;
	/**
	 * Starts true when any conflict exists, and getInfoText also sets it on a config baseline
	 * mismatch, so it is final only after that call.
	 */
	private boolean recommendUserDefinedUpdate;
	private JCheckBox userDefinedBox;
	private JButton continueButton;
	/**
	 * Stays true unless getInfoText counts no changes at all; when false, neither checkbox nor
	 * button is added and the panel only informs.
	 */
	private boolean canUpdate = true;
	/**
	 * Set when nothing automatic is pending but user-only changes exist; the checkbox is then
	 * hidden yet still created and preselected, so the button reads DO_REPAIR and leads to the
	 * file table.
	 */
	private boolean onlyRepair = false;

	public UpdateSettingsPanel(final List<FileChange> changes) {
		conflicts = changes.stream().filter(FileChange::isConflicted).collect(Collectors.toList());
		this.recommendUserDefinedUpdate = !conflicts.isEmpty();

		final double[] cols = new double[] { TableLayout.PREFERRED, TableLayout.FILL };
		final double[] rows = new double[] { TableLayout.PREFERRED, TableLayout.PREFERRED, TableLayout.PREFERRED, TableLayout.PREFERRED, TableLayout.PREFERRED,
				TableLayout.FILL };
		setLayout(new TableLayout(new double[][] { cols, rows }));

		final JLabel infoLabel = new JLabel();

		add(createAppFolderPanel(), TableLayoutHelper.left(0, 0));
		add(getConfigFolderPanel(), TableLayoutHelper.left(0, 1));
		// Must run before the canUpdate check and before getUserDefinedBox, since it sets the
		// flags both of them read.
		infoLabel.setText(getInfoText(changes));
		infoLabel.setHorizontalTextPosition(SwingConstants.LEFT);
		add(infoLabel, TableLayoutHelper.left(0, 2));

		if (canUpdate) {
			final JCheckBox userDefinedBox = getUserDefinedBox();
			if (!onlyRepair) {
				add(userDefinedBox, TableLayoutHelper.center(0, 3));
			}
			add(getContinueButton(), TableLayoutHelper.center(0, 4));
		}

	}

	/**
	 * Produces the label text and, as side effects, decides canUpdate, onlyRepair and whether a
	 * user-defined update is recommended.
	 */
	private String getInfoText(final List<FileChange> changes) {
		final IdaUpdater idaUpdater = IdaSetup.getInstance().getIdaUpdater();

		final StringBuilder sb = new StringBuilder();
		final VersionExtractor versionExtractor = idaUpdater.getVersionExtractor();
		sb.append(OLD_VERSION.getTranslation(versionExtractor.getOldVersion(false)));
		sb.append("\n");
		sb.append(NEW_VERSION.getTranslation(versionExtractor.getNewReleaseVersion()));
		sb.append("\n\n");

		int changedFiles = 0;
		int onlyUserChanges = 0;
		// A change with a non-empty child list counts once per child, otherwise once unless it is
		// only a user change. Example: one change with 3 children, one plain change and one
		// user-only change give changedFiles 4 and onlyUserChanges 1, so the total is 5.
		for (final FileChange change : changes) {
			final List<FileChange> childList = change.getChildList();
			if ((childList != null) && !childList.isEmpty()) {
				changedFiles += childList.size();
			} else if (!change.isOnlyUserChange()) {
				changedFiles++;
			} else {
				onlyUserChanges++;
			}
		}
		final int allAutomaticChanges = changedFiles + onlyUserChanges;
		// User-only changes count too, so a list made only of them still allows a repair run,
		// while an empty list disables updating.
		canUpdate = allAutomaticChanges > 0;

		final String configVersion = ReleaseInfos.shortFormat(versionExtractor.getCurrentConfigVersion());
		final String configBaseline = ReleaseInfos.shortFormat(versionExtractor.getConfigBaselineVersion());

		// Both versions are compared in short format; Objects.equals also treats two nulls as
		// equal.
		final boolean correctBaseline = Objects.equals(configVersion, configBaseline);

		// Without a standard config of the installed version, user edits cannot be identified, so
		// a red warning is added and the user-defined path is recommended.
		if (!correctBaseline) {
			log.warn("Missing baseline version for config '" + configVersion + "'. Found only standard config of version '" + configBaseline + "'");
			sb.append("<b><font color='red'><p>").append(MISSING_BASELINE.getTranslation(configVersion, configBaseline)).append("</p></font></b><br/>");
			recommendUserDefinedUpdate = true;
		}
		if (changedFiles > 0) {
			// Shows the total including user-only changes, the number of top-level changes as
			// categories, and the conflict count; the example above gives 5 and 3.
			sb.append(FILE_CHANGE_OVERVIEW.getTranslation(allAutomaticChanges, changes.size(), conflicts.size()));
			sb.append("\n\n");

			if (recommendUserDefinedUpdate) {
				sb.append(SUPPORT_HINT.getTranslation());
			}
		} else {
			// The up-to-date heading is suppressed on a baseline mismatch, so it never contradicts
			// the red warning.
			if (correctBaseline) {
				sb.append("<h2>").append(NO_UPDATE_NECESSARY.getTranslation()).append("</h2>");
			}
			if (onlyUserChanges > 0) {
				onlyRepair = true;
			}
		}

		sb.append("\n\n");

		// Plain newlines and embedded HTML tags share one string that is passed through
		// IDAStringOperations.toHTML before it reaches the label.
		return IDAStringOperations.toHTML(sb.toString());
	}

	/**
	 * The label is set only after the field is assigned, because updateContinueButtonText writes
	 * to continueButton without a null check.
	 */
	private JButton getContinueButton() {
		if (continueButton == null) {
			continueButton = new JButton();
			updateContinueButtonText();
			// The checkbox state at click time chooses between the file-level table and an
			// immediate update.
			continueButton.addActionListener(e -> {
				if (getUserDefinedBox().isSelected()) {
					showDetailUpdate();
				} else {
					IdaSetup.getInstance().getIdaUpdater().startUpdate();
				}
			});
		}
		return continueButton;
	}

	private void updateContinueButtonText() {
		final Trans buttonText;
		// A selected box means the file table comes next; in repair mode the label names the
		// repair instead.
		if (getUserDefinedBox().isSelected()) {
			buttonText = onlyRepair ? DO_REPAIR : CONTINUE_TO_FILE_SETTINGS;
		} else {
			buttonText = SetupParentPanel.START_UPDATE;
		}
		continueButton.setText(buttonText.getTranslation());
	}

	private JCheckBox getUserDefinedBox() {
		if (userDefinedBox == null) {
			userDefinedBox = new JCheckBox();

			String userDefinedButtonText = USER_DEFINED.getTranslation();
			// Preselected when recommended or in repair mode; the recommended suffix is added only
			// in the first case.
			if (recommendUserDefinedUpdate || onlyRepair) {
				if (recommendUserDefinedUpdate) {
					userDefinedButtonText += " (" + RECOMMENDED.getTranslation() + ")";
				}
				userDefinedBox.setSelected(true);
				// With conflicts the user may still deselect and update directly; otherwise the
				// selection comes from a baseline mismatch or repair mode and is locked.
				if (conflicts.isEmpty()) {
					userDefinedBox.setEnabled(false);
				}
			}

			userDefinedBox.addActionListener(e -> updateContinueButtonText());
			userDefinedBox.setText(userDefinedButtonText);
		}
		return userDefinedBox;
	}

	private void showDetailUpdate() {
		final UserDefinedUpdateTablePanel setupTablePanel = new UserDefinedUpdateTablePanel();
		IdaSetup.getInstance().getSetupParentPanel().setMainPanelF(setupTablePanel);
	}

	/**
	 * Static so the file-table panels can show the same row; the absolute config path is shown as
	 * the text of a file link with its icon removed.
	 */
	public static Component getConfigFolderPanel() {

		final JPanel configFolderPanel = new JPanel();
		configFolderPanel.add(new JLabel(CONFIG_FOLDER.getTranslation()));
		final String path = IdaSetup.getInstance().getSetupTargetPaths().getConfigFolder().getAbsolutePath();
		final LinkLabel configFolderLabel = new LinkLabel(new ExternalLink(LinkType.FILE, new Trans("CONFIG_PATH", path, false)), null);
		configFolderLabel.setText(path);
		configFolderLabel.setIcon(null);
		configFolderPanel.add(configFolderLabel);
		return configFolderPanel;
	}

	/**
	 * Reflects conflicts and the baseline check only after construction, once getInfoText has run.
	 */
	public boolean isRecommendUserDefinedUpdate() {
		return recommendUserDefinedUpdate;
	}

}
