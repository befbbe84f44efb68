package ida.base.gui.basement;

import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import tf.base.ApplicationMessengerService;
import tf.base.Trans;

/**
 * The Swing messenger: shows messages and questions as modal option dialogs. Safe to call from
 * any thread: off the event dispatch thread it waits until the user has closed the dialog, so
 * every message is seen before the caller goes on. Without a display nothing is shown.
 */
public class UserMessageHelper implements ApplicationMessengerService {
	private static final Logger log = Logger.getLogger(UserMessageHelper.class);

	static final Trans SEND_TO_SUPPORT = new Trans("SEND_TO_SUPPORT", "An Support senden");
	static final Trans OK = new Trans("OK", "OK");
	static final Trans ERROR = new Trans("ERROR", "Fehler");
	static final Trans WARNING = new Trans("WARNING", "Warnung");
	static final Trans INFORMATION = new Trans("INFORMATION", "Information");
	static final Trans QUESTION = new Trans("QUESTION", "Frage");

	/** Texts with more lines or longer lines than these are shown in a scroll pane. */
	private static final int MAX_LINES = 25;
	private static final int MAX_LINE_LENGTH = 150;

	@Override
	public void showMessage(Level level, String message, Throwable e, boolean blocking) {
		boolean offerSupport = e != null && UMH.supportService != null && level.isGreaterOrEqual(Level.ERROR);
		Object[] options = offerSupport ? new Object[] { OK.getTranslation(), SEND_TO_SUPPORT.getTranslation() } : null;
		Object answer = show(level, false, message, e, options, options != null ? options[0] : null, blocking);
		if (offerSupport && SEND_TO_SUPPORT.getTranslation().equals(answer)) {
			UMH.supportService.accept(message, e);
		}
	}

	@Override
	public String ask(Level level, String message, Throwable e, String[] options, String defaultOption) {
		Object answer = show(level, true, message, e, options, defaultOption, true);
		return answer instanceof String ? (String) answer : null;
	}

	/**
	 * Shows a modal option dialog on the event dispatch thread and returns the value chosen (null
	 * or an uninitialized value when closed, null without a display).
	 */
	private static Object show(Level level, boolean question, String message, Throwable e, Object[] options,
			Object initial, boolean onTop) {
		if (GraphicsEnvironment.isHeadless()) {
			log.debug("Headless, not shown: " + message);
			return null;
		}
		int messageType = messageType(level, question);
		return onEdt(() -> {
			JOptionPane pane = new JOptionPane(content(withException(message, e)), messageType,
					JOptionPane.DEFAULT_OPTION, null, options, initial);
			JDialog dialog = pane.createDialog(WindowTools.getActiveWindow(), title(messageType));
			dialog.setResizable(true);
			dialog.setAlwaysOnTop(onTop);
			dialog.setVisible(true);
			dialog.dispose();
			return pane.getValue();
		});
	}

	/** Runs the dialog on the event dispatch thread and waits for its answer. */
	private static Object onEdt(Supplier<Object> dialog) {
		if (SwingUtilities.isEventDispatchThread()) {
			return dialog.get();
		}
		AtomicReference<Object> answer = new AtomicReference<>();
		try {
			SwingUtilities.invokeAndWait(() -> answer.set(dialog.get()));
		} catch (InterruptedException ie) {
			Thread.currentThread().interrupt();
			log.warn("Interrupted while showing a message", ie);
		} catch (InvocationTargetException ite) {
			log.error("Could not show a message", ite.getCause());
		}
		return answer.get();
	}

	private static String withException(String message, Throwable e) {
		if (e == null) {
			return message;
		}
		String detail = e.getMessage() != null && !e.getMessage().equals(message) ? e.toString() : e.getClass().getName();
		return message + "\n\n" + detail;
	}

	/** Short texts as they are; long ones in a scrollable text area. */
	private static Object content(String text) {
		String[] lines = text.split("\n", -1);
		boolean longLine = false;
		for (String l : lines) {
			longLine |= l.length() > MAX_LINE_LENGTH;
		}
		if (lines.length <= MAX_LINES && !longLine) {
			return text;
		}
		JTextArea area = new JTextArea(text);
		area.setEditable(false);
		area.setLineWrap(true);
		area.setWrapStyleWord(true);
		area.setCaretPosition(0);
		JScrollPane scroll = new JScrollPane(area);
		scroll.setPreferredSize(new Dimension(700, 400));
		return scroll;
	}

	private static String title(int messageType) {
		switch (messageType) {
			case JOptionPane.ERROR_MESSAGE:
				return ERROR.getTranslation();
			case JOptionPane.WARNING_MESSAGE:
				return WARNING.getTranslation();
			case JOptionPane.QUESTION_MESSAGE:
				return QUESTION.getTranslation();
			default:
				return INFORMATION.getTranslation();
		}
	}

	private static int messageType(Level level, boolean question) {
		if (level.isGreaterOrEqual(Level.ERROR)) {
			return JOptionPane.ERROR_MESSAGE;
		}
		if (level.isGreaterOrEqual(Level.WARN)) {
			return JOptionPane.WARNING_MESSAGE;
		}
		return question ? JOptionPane.QUESTION_MESSAGE : JOptionPane.INFORMATION_MESSAGE;
	}
}
