package ida.base.gui.basement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BiConsumer;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import tf.base.AMS;
import tf.base.ApplicationMessengerService;
import tf.base.Trans;

/**
 * User message helper: static shortcuts that log a message at its level and show it through the
 * messenger service of AMS (without one, the message is only logged and questions answer null).
 */
public final class UMH {
	private static final Logger log = Logger.getLogger(UMH.class);

	public static final Trans YES = new Trans("YES", "Ja");
	public static final Trans NO = new Trans("NO", "Nein");
	public static final Trans CONTINUE = new Trans("CONTINUE", "Fortfahren");
	public static final Trans CANCEL = new Trans("CANCEL", "Abbrechen");

	/** Hands an error (message, exception) to support; offered by the error dialog when set. */
	public static BiConsumer<String, Throwable> supportService;

	private UMH() {
	}

	public static void error(String msg) {
		show(Level.ERROR, msg, null, false);
	}

	public static void error(String msg, Throwable e) {
		show(Level.ERROR, msg, e, false);
	}

	public static void error(String msg, Throwable e, boolean blocking) {
		show(Level.ERROR, msg, e, blocking);
	}

	public static void warn(String msg, Throwable e) {
		show(Level.WARN, msg, e, false);
	}

	public static void info(String msg) {
		show(Level.INFO, msg, null, false);
	}

	public static void blockingInfo(String msg) {
		show(Level.INFO, msg, null, true);
	}

	public static void blockingError(String msg) {
		show(Level.ERROR, msg, null, true);
	}

	public static void blockingError(String msg, Throwable e) {
		show(Level.ERROR, msg, e, true);
	}

	/**
	 * Asks the user to choose one of the options; with withYes the text of YES comes first.
	 *
	 * @return the chosen option's text, null when the question was closed or cannot be shown
	 */
	public static String ask(Level level, String msg, Throwable e, boolean withYes, String... options) {
		List<String> all = new ArrayList<>();
		if (withYes) {
			all.add(YES.getTranslation());
		}
		all.addAll(Arrays.asList(options));
		return ask(level, msg, e, all, all.isEmpty() ? null : all.get(0));
	}

	/** Starts a question built from a text, see {@link Message}. */
	public static Message msg(Trans text) {
		return new Message(text);
	}

	/** Asks the message's question: its extra options (YES and NO when none), preselecting the first unless noDefaultOption. */
	public static String ask(Message m) {
		List<String> options = m.extraOps.isEmpty() ? List.of(YES.getTranslation(), NO.getTranslation()) : m.extraOps;
		return ask(Level.INFO, m.text.getTranslation(), null, options, m.noDefaultOption ? null : options.get(0));
	}

	private static String ask(Level level, String msg, Throwable e, List<String> options, String defaultOption) {
		String text = text(msg, e);
		log.log(level, text + " " + options, e);
		ApplicationMessengerService ams = AMS.getApplicationMessengerService();
		if (ams == null) {
			return null;
		}
		String answer = ams.ask(level, text, e, options.toArray(new String[0]), defaultOption);
		log.info("Answer: " + answer);
		return answer;
	}

	private static void show(Level level, String msg, Throwable e, boolean blocking) {
		String text = text(msg, e);
		log.log(level, text, e);
		ApplicationMessengerService ams = AMS.getApplicationMessengerService();
		if (ams != null) {
			ams.showMessage(level, text, e, blocking);
		}
	}

	/** A null message (e.g. from an exception without one) is replaced by the exception's description. */
	private static String text(String msg, Throwable e) {
		if (msg != null) {
			return msg;
		}
		return e != null ? e.toString() : "";
	}

	/** A question built step by step: UMH.ask(UMH.msg(text).extraOps(options).noDefaultOption(true)). */
	public static final class Message {
		private final Trans text;
		private List<String> extraOps = List.of();
		private boolean noDefaultOption;

		private Message(Trans text) {
			this.text = text;
		}

		/** The options offered, in this order. */
		public Message extraOps(List<String> ops) {
			this.extraOps = List.copyOf(ops);
			return this;
		}

		/** With true no option is preselected. */
		public Message noDefaultOption(boolean noDefault) {
			this.noDefaultOption = noDefault;
			return this;
		}
	}
}
