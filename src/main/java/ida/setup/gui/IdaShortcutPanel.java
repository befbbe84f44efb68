/*
 * Swing panel for creating Windows shell links to the installed executable, on the desktop and in
 * a start-menu program group, for the current user or for all users. The radio buttons choose
 * which special folders VBSUtils resolves. The left list shows the entries of the chosen programs
 * folder, and picking one fills the group text field. Continue creates the selected links, marks
 * the setup completed and puts the panel given to the constructor back as the main panel.
 */
package ida.setup.gui;

import ida.base.ReleaseInfos;
import ida.base.gui.basement.UMH;
import ida.setup.IdaSetup;
import ida.setup.SetupResourcePaths;

import info.clearthought.layout.TableLayout;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;

import mslinks.ShellLink;

import org.apache.log4j.Logger;

import tf.base.Trans;

/**
 * GUI to select target dir of the ida shortcut
 */
public class IdaShortcutPanel extends JPanel {

    private static final Logger log = Logger.getLogger(IdaShortcutPanel.class);
    /**
     * List entry for no sub-group; setGroup receives null for it, so the field holds only the
     * software name.
     */
    private static final String defaultElement = "(Default)";

    private static final Trans CREATE_SHORTCUTS_TITLE = new Trans("CREATE_SHORTCUTS_TITLE", "Verknüpfungen einrichten");
    private static final Trans CREATE_STARTMENU_SHORTCUTS = new Trans("CREATE_STARTMENU_SHORTCUTS",
            "Verknüpfungen im Start-Menü erstellen");
    private static final Trans CREATE_DESKTOP_SHORTCUT = new Trans("CREATE_DESKTOP_SHORTCUT",
            "Zusätzliche Verknüpfung auf dem Desktop erstellen");
    private static final Trans CHOOSE_PROGRAM_GROUP = new Trans("CHOOSE_PROGRAM_GROUP",
            "Wählen Sie eine Programmgruppe für die Verknüpfung:");

    public static final Trans CREATE_SHORTCUTS_FOR = new Trans("CREATE_SHORTCUTS_FOR", "Erstelle Verknüpfung für:");
    public static final Trans CURRENT_USER = new Trans("CURRENT_USER", "aktuellen Benutzer");
    public static final Trans ALL_USERS = new Trans("ALL_USERS", "alle Benutzer");
    public static final Trans STANDARD = new Trans("STANDARD", "Standard");

    private JCheckBox allowDesktopShortcut;
    private JCheckBox allowMenuShortcut;
    private JRadioButton currentUser;
    private JButton continueButton;
    /**
     * Holds a path relative to the start-menu programs folder; it may contain separators and names
     * the folder the link goes into.
     */
    private final JTextField programGroup;
    private JList<String> groupList;

    /**
     * Shown again after Continue; null when launched from main.
     */
    private final JPanel panelToReturnTo;

    /**
     * Stand-alone preview of the panel with no panel to return to.
     */
    public static void main(String[] args) {
        JFrame jframe = new JFrame();
        jframe.setLocation(200, 200);
        jframe.setSize(800, 600);
        jframe.setContentPane(new IdaShortcutPanel(null));
        jframe.setVisible(true);
    }

    public IdaShortcutPanel(JPanel panelToReturnTo) {
        this.panelToReturnTo = panelToReturnTo;

        // Two fill columns split the width around a 5-pixel gap; column 1 stays empty.
        final double[] cols = new double[]{TableLayout.FILL, 5, TableLayout.FILL};
        // Rows are: title, list and users, group field, a 40-pixel gap, the continue button, and
        // filler.
        final double[] rows = new double[]{TableLayout.PREFERRED, TableLayout.PREFERRED, TableLayout.PREFERRED, 40,
                TableLayout.PREFERRED, TableLayout.FILL};
        setLayout(new TableLayout(new double[][]{cols, rows}));

        JPanel topLabels = new JPanel();
        topLabels.setLayout(new BoxLayout(topLabels, BoxLayout.PAGE_AXIS));
        topLabels.add(getTitle());
        topLabels.add(getAllowMenuShortcut());
        topLabels.add(getAllowDesktopShortcut());
        topLabels.add(new JLabel(CHOOSE_PROGRAM_GROUP.getTranslation()));
        add(topLabels, "0,0");

        // The users panel is built before the left panel because initGroupListModel reads
        // currentUser, which getUsersPanel creates.
        add(getUsersPanel(), "2,1");
        add(getLeftPanel(), "0,1");

        // Captured once, so the Standard button always restores this value whatever later edits or
        // list picks did.
        String defaultProgramGroup = getDefaultName();
        programGroup = new JTextField(defaultProgramGroup);
        add(programGroup, "0,2");

        JPanel standardPanel = new JPanel(new BorderLayout());
        JButton standardButton = new JButton(STANDARD.getTranslation());
        standardButton.addActionListener(ae -> {
            programGroup.setText(defaultProgramGroup);
        });
        standardPanel.add(standardButton, BorderLayout.WEST);
        add(standardPanel, "2,2");

        JPanel continuePanel = new JPanel();
        // Fill, preferred, fill centres the button. The constraint "0,4,2,4" makes the panel span
        // all three columns of row 4.
        continuePanel.setLayout(new TableLayout(new double[][]{{TableLayout.FILL, TableLayout.PREFERRED, TableLayout.FILL},
                {TableLayout.PREFERRED}}));
        continuePanel.add(getContinueButton(), "1,0");
        add(continuePanel, "0,4,2,4");
    }

    private String getDefaultName() {
        return ReleaseInfos.SOFTWARE_NAME.getTranslation();
    }

    public JButton getContinueButton() {
        if (continueButton == null) {
            continueButton = new JButton(UMH.CONTINUE.getTranslation());
            // Width fixed at 180 pixels, height kept from the preferred size.
            continueButton.setPreferredSize(new Dimension(180, continueButton.getPreferredSize().height));
            // An IOException from link creation is only logged. The completion flag and panel
            // switch in executeAndContinue are then skipped, so this panel stays shown.
            continueButton.addActionListener(a -> {
                 try {
                    executeAndContinue();
                } catch (IOException e) {
                    log.error("Could not create shortcuts", e);
                }
            });
        }
        return continueButton;
    }

    private void executeAndContinue() throws IOException {
        File idaExe = new File(IdaSetup.getInstance().getSetupTargetPaths().getAppFolder(), SetupResourcePaths.IDA_EXE);
        // If the executable is missing no link is made, yet the setup is still marked completed
        // and the panel is left.
        if (idaExe.exists()) {
            String fileName = ReleaseInfos.SOFTWARE_NAME.getTranslation() + ".lnk";
            if (allowDesktopShortcut.isSelected()) {
                File desktopFolder = getDesktopFolder();
                if (desktopFolder != null) createLink(idaExe, desktopFolder, fileName);
            }
            if (allowMenuShortcut.isSelected()) {
                File startMenuFolder = getStartMenuFolder();
                if (startMenuFolder != null) {
                    // The program group folder is created on demand; a link is written only when
                    // it exists or mkdirs succeeds.
                    if (startMenuFolder.isDirectory() || startMenuFolder.mkdirs()) {
                        createLink(idaExe, startMenuFolder, fileName);
                    } else log.warn("Cannot create start menu folder '" + startMenuFolder.getAbsolutePath() +  "'");

                }
            }
        }
        IdaSetup.getInstance().setCompleted(true);
        IdaSetup.getInstance().getSetupParentPanel().setMainPanelF(panelToReturnTo);
    }

    /**
     * An existing link with the same name is deleted first. If deletion fails, only a warning is
     * logged and creation is attempted anyway.
     */
    private void createLink(File idaExe, File toFolder, String fileName) throws IOException {
        File targetFile = new File(toFolder, fileName);
        if (targetFile.exists()) {
            if (!targetFile.delete()) {
                log.warn("Cannot delete old link " + targetFile.getAbsolutePath());
            }
        }
        ShellLink.createLink(idaExe.getAbsolutePath(), targetFile.getAbsolutePath());
    }

    private JPanel getLeftPanel() {
        JPanel leftPanel = new JPanel();
        leftPanel.setLayout(new BoxLayout(leftPanel, BoxLayout.Y_AXIS));

        groupList = new JList<>();
        initGroupListModel();
        // The scroller is added only if the list already has entries; the model starts empty
        // unless initGroupListModel filled it.
        if (groupList.getModel().getSize() > 0) {
            JScrollPane scroller = new JScrollPane(groupList);
            scroller.setSize(300, 300);
            leftPanel.add(scroller);
        }

        groupList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Attached after the first initGroupListModel call. Attached earlier, the initial
        // selection would call setGroup while programGroup is still null.
        groupList.addListSelectionListener(event -> {
            String selectedValue = groupList.getSelectedValue();
            setGroup(defaultElement.equals(selectedValue) ? null : selectedValue);
        });
        return leftPanel;
    }

    private void initGroupListModel() {
        // The list data is replaced only when the folder exists and can be listed; otherwise the
        // previous entries stay. Every file and directory name in the folder follows "(Default)".
        // Selecting index 0 afterwards picks "(Default)" when the list is filled.
        File programsFolder = getStartMenuFolder(currentUser.isSelected());
        List<String> dirEntries = new ArrayList<>();
        dirEntries.add(defaultElement);
        if (programsFolder != null && programsFolder.isDirectory()) {
            File[] entries = programsFolder.listFiles();
            if (entries != null) {
                Stream.of(entries).map(File::getName).forEach(dirEntries::add);
                groupList.setListData(dirEntries.toArray(new String[0]));
            }
        }
        groupList.setSelectedIndex(0);
    }

    private void setGroup(String newProgramGroup) {
        String name = getDefaultName();
        if (newProgramGroup != null) {
            // Example: picking "Tools" with a backslash separator and software name N gives
            // "Tools\N"; "(Default)" gives just N.
            name = newProgramGroup + File.separatorChar + name;
        }
        programGroup.setText(name);
    }

    private JPanel getUsersPanel() {
        JPanel usersPanel = new JPanel();
        usersPanel.setLayout(new BoxLayout(usersPanel, BoxLayout.Y_AXIS));
        usersPanel.setAlignmentY(0.2f);
        usersPanel.add(new JLabel(CREATE_SHORTCUTS_FOR.getTranslation()));

        ButtonGroup usersGroup = new ButtonGroup();
        currentUser = new JRadioButton(CURRENT_USER.getTranslation(), true);
        usersGroup.add(currentUser);
        usersPanel.add(currentUser);
        // Each radio button rebuilds the list from the programs folder of its scope.
        currentUser.addActionListener(e -> initGroupListModel());

        JRadioButton allUsers = new JRadioButton(ALL_USERS.getTranslation(), false);
        usersGroup.add(allUsers);
        usersPanel.add(allUsers);
        allUsers.addActionListener(e -> initGroupListModel());

        return usersPanel;
    }

    private File getDesktopFolder() {
        // Returns null when the box is unchecked or the special folder cannot be resolved. The
        // current-user radio chooses between the per-user and all-users desktop.
        if (getAllowDesktopShortcut().isSelected()) {
            String folder = (currentUser.isSelected()) ? VBSUtils.SF_DESKTOP : VBSUtils.SF_ALLUSERSDESKTOP;
            String special = VBSUtils.getSpecialFolder(folder);
            if (special != null) return new File(special);
        }
        return null;
    }

    private File getStartMenuFolder() {
        if (getAllowMenuShortcut().isSelected()) {
            File startMenu = getStartMenuFolder(currentUser.isSelected());
            // The result is the programs folder joined with the group text. It is null when the
            // menu box is unchecked or no programs folder exists.
            if (startMenu != null && startMenu.exists()) {
                return new File(startMenu, programGroup.getText());
            }
        }
        return null;
    }

    private File getStartMenuFolder(boolean onlyCurrentUser) {
        // Uses the resolved special folder when it exists. Otherwise, for either scope, it falls
        // back to the fixed common programs path, and returns null only when that is missing too.
        String folder = (onlyCurrentUser) ? VBSUtils.SF_PROGRAMS : VBSUtils.SF_ALLUSERSPROGRAMS;
        String specialFolder = VBSUtils.getSpecialFolder(folder);
        if (specialFolder != null) {
            File special = new File(specialFolder);
            if (special.exists()) { // success
                return special;
            }
        }
        // fall back to the common start menu:
        File fixed = new File("c:\\ProgramData\\Microsoft\\Windows\\Start Menu\\Programs\\");
        if (fixed.exists()) return fixed;
        return null;
    }

    public JCheckBox getAllowDesktopShortcut() {
        // Lazily created and unchecked by default; the constructor, executeAndContinue and
        // getDesktopFolder share this one instance.
        if (allowDesktopShortcut == null) allowDesktopShortcut = new JCheckBox(CREATE_DESKTOP_SHORTCUT.getTranslation());
        return allowDesktopShortcut;
    }

    public JCheckBox getAllowMenuShortcut() {
        if (allowMenuShortcut == null) {
            allowMenuShortcut = new JCheckBox(CREATE_STARTMENU_SHORTCUTS.getTranslation());
            // Selected by default. Toggling it only enables or disables the group list, not the
            // text field.
            allowMenuShortcut.setSelected(true);
            allowMenuShortcut.addActionListener(e -> {
                groupList.setEnabled(allowMenuShortcut.isSelected());
            });
        }
        return allowMenuShortcut;
    }

    private JLabel getTitle() {
        JLabel title = new JLabel(CREATE_SHORTCUTS_TITLE.getTranslation());
        title.setFont(new Font("Dialog", Font.BOLD, 18));
        title.setHorizontalTextPosition(SwingConstants.LEFT);
        title.setHorizontalAlignment(SwingConstants.LEFT);
        return title;
    }

}
