/*
 * Checks the operation choice page with windows, and the refusal of deinstallation. The first test
 * starts a full update, then reopens the choice page with UNKNOWN on the event thread. It collects
 * the page's buttons recursively and clicks the first one, which must create a new updater and
 * show its settings panel. The second test expects setupIda to throw for DEINSTALLATION.
 */
package ida.setup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ida.setup.gui.SetupOperationChoicePanel;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Jobs 14 and 15: the operation choice page with windows, and the deinstallation that the code
 * does not offer yet.
 */
@Timeout(120)
class OperationChoiceJobTest {

	@AfterEach
	void close() {
		// Drops the setup singleton so the next test's getInstance sees a fresh one.
		IdaSetup.clearInstance();
	}

	@Test
	void choicePageOffersFourOperationsAndUpdateStartsTheUpdatePage() throws Exception {
		SetupRun.layOut(true);
		assertTrue(IdaSetup.createAndStartUpdater(SetupRun.args(), SetupOperation.FULL_UPDATE, null));
		IdaSetup setup = IdaSetup.getInstance();
		// Kept to show that choosing Update/Repair builds a new updater instead of reusing this
		// one.
		IdaUpdater first = setup.getIdaUpdater();

		// UNKNOWN shows the choice page; the call runs on the event thread because it changes
		// Swing components.
		SwingUtilities.invokeAndWait(() -> setup.startSetupOperation(SetupOperation.UNKNOWN));
		List<JButton> buttons = new ArrayList<>();
		collectButtons(setup.getSetupParentPanel(), buttons);
		// The texts are expected in depth-first component order, which is the order collectButtons
		// adds the buttons in.
		assertEquals(List.of("Update/Repair", "Deinstallation", "IDA in anderem Verzeichnis neu installieren", "Andere IDA-Installation auswählen"),
				buttons.stream().map(JButton::getText).toList());
		// The first button must sit directly in the choice panel.
		assertTrue(buttons.get(0).getParent() instanceof SetupOperationChoicePanel);

		SwingUtilities.invokeAndWait(() -> buttons.get(0).doClick());
		assertNotSame(first, setup.getIdaUpdater());
		assertTrue(setup.getSetupParentPanel().isAncestorOf(setup.getIdaUpdater().getSettingsPanel()));
		assertTrue(setup.getSetupWindow().isVisible());
	}

	@Test
	void deinstallationIsRefusedAsNotYetImplemented() throws Exception {
		SetupRun.layOut(true);
		// createAndStartUpdater shows this exception's message as an error and returns false.
		SetupRun.createUpdater("-no_gui");
		// setupIda is called directly rather than through createAndStartUpdater, so the exception
		// reaches the test.
		UnsupportedOperationException e = assertThrows(UnsupportedOperationException.class,
				() -> IdaSetup.getInstance().setupIda(SetupOperation.DEINSTALLATION, null));
		assertEquals("Uninstall of Ida is not yet implemented", e.getMessage());
	}

	/**
	 * A depth-first walk: buttons are added in component order, and a button's own children are
	 * not searched.
	 */
	private static void collectButtons(Container c, List<JButton> into) {
		for (Component child : c.getComponents()) {
			if (child instanceof JButton) {
				into.add((JButton) child);
			} else if (child instanceof Container) {
				collectButtons((Container) child, into);
			}
		}
	}
}
