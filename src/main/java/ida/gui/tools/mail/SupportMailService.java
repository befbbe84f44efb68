package ida.gui.tools.mail;

import java.awt.Desktop;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.apache.log4j.Logger;

import tf.base.Trans;

/**
 * Hands an error to support through the system mail client: a new mail with the message and the
 * stack trace, the recipient left to the user.
 */
public final class SupportMailService {
	private static final Logger log = Logger.getLogger(SupportMailService.class);

	static final Trans SUBJECT = new Trans("SUBJECT", "Fehlerbericht IDA Setup: %s");

	/** Mail clients refuse overlong mailto URIs (Windows allows about 2000 characters). */
	private static final int MAX_BODY_LENGTH = 1500;

	private SupportMailService() {
	}

	/** Opens a new mail in the system mail client; when that is not possible, only logs a warning. */
	public static void reportToSupport(String message, Throwable e) {
		String msg = message != null ? message : "";
		StringWriter trace = new StringWriter();
		if (e != null) {
			e.printStackTrace(new PrintWriter(trace));
		}
		String body = msg + "\n\n" + trace;
		if (body.length() > MAX_BODY_LENGTH) {
			body = body.substring(0, MAX_BODY_LENGTH) + "\n...";
		}
		String firstLine = msg.lines().findFirst().orElse("");
		String subject = SUBJECT.getTranslation(firstLine.length() > 80 ? firstLine.substring(0, 80) + "..." : firstLine);
		try {
			if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.MAIL)) {
				log.warn("No system mail client available; error not sent to support: " + msg);
				return;
			}
			Desktop.getDesktop().mail(new URI("mailto:?subject=" + encode(subject) + "&body=" + encode(body)));
		} catch (Exception ex) {
			log.warn("Could not open the system mail client; error not sent to support: " + msg, ex);
		}
	}

	/** URL encoding with spaces as %20, as mail clients expect it. */
	private static String encode(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
	}
}
