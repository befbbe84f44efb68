package ida.base.data.links;

import java.awt.Desktop;
import java.io.File;
import java.net.URI;

import org.apache.log4j.Logger;

import tf.base.Trans;

/**
 * A link to a file, folder or web address that the system opens.
 */
public class ExternalLink {
	private static final Logger log = Logger.getLogger(ExternalLink.class);

	private final LinkType linkType;
	private final Trans linkURL;

	/**
	 * @param linkType FILE for a path, BROWSE for a web address
	 * @param linkURL  The path or address
	 */
	public ExternalLink(LinkType linkType, Trans linkURL) {
		this.linkType = linkType;
		this.linkURL = linkURL;
	}

	public Trans getLinkURL() {
		return linkURL;
	}

	/**
	 * Opens the link with the system: a file with its program, a folder in the file manager, an
	 * address in the browser. Failures are logged, not thrown.
	 */
	public void open() {
		String target = linkURL.getTranslation();
		try {
			if (!Desktop.isDesktopSupported()) {
				log.warn("Cannot open link, no desktop support: " + target);
				return;
			}
			Desktop desktop = Desktop.getDesktop();
			if (linkType == LinkType.FILE) {
				File file = new File(target);
				if (!file.exists()) {
					log.warn("Cannot open link, file does not exist: " + file.getAbsolutePath());
				} else if (!desktop.isSupported(Desktop.Action.OPEN)) {
					log.warn("Cannot open link, opening files not supported: " + target);
				} else {
					desktop.open(file);
				}
			} else if (!desktop.isSupported(Desktop.Action.BROWSE)) {
				log.warn("Cannot open link, browsing not supported: " + target);
			} else {
				desktop.browse(new URI(target));
			}
		} catch (Exception e) {
			log.warn("Cannot open link " + target, e);
		}
	}
}
