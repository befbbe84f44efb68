package tf.base;

import org.apache.log4j.Level;

/**
 * Shows messages to the user and asks questions. UMH talks through the instance held by AMS.
 */
public interface ApplicationMessengerService {

	/** Shows a message; with blocking the caller waits until the user has closed it. */
	void showMessage(Level level, String message, Throwable e, boolean blocking);

	/**
	 * Asks the user to choose one of the options.
	 *
	 * @param defaultOption the preselected option, or null for none
	 * @return the chosen option's text, null when the question was closed without a choice
	 */
	String ask(Level level, String message, Throwable e, String[] options, String defaultOption);
}
