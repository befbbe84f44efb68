package ida.base;

import java.awt.Image;
import java.io.IOException;
import java.net.URL;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

import org.apache.log4j.Logger;

/**
 * Loads IDA's icons and images from the classpath (src/main/resources/icons/...).
 */
public final class IDAIcons {
	private static final Logger log = Logger.getLogger(IDAIcons.class);

	private IDAIcons() {
	}

	/**
	 * @param path Classpath resource path, e.g. "icons/instruments/violinicon48.png"
	 * @return The image, null (logged) when missing or unreadable
	 */
	public static Image getIconImage(String path) {
		URL url = IDAIcons.class.getClassLoader().getResource(path);
		if (url == null) {
			log.warn("Icon resource not found: " + path);
			return null;
		}
		try {
			Image image = ImageIO.read(url);
			if (image == null) {
				log.warn("Icon resource is no readable image: " + path);
			}
			return image;
		} catch (IOException e) {
			log.warn("Cannot read icon resource " + path, e);
			return null;
		}
	}

	/**
	 * @param name File name under icons/, e.g. "checkBoxArrow.png"
	 * @return The icon, null when missing
	 */
	public static ImageIcon getIcon(String name) {
		return toIcon(getIconImage("icons/" + name));
	}

	/**
	 * @param name Name of an LED icon without extension, e.g. "eye" for icons/led/eye.png
	 * @return The icon, null when missing
	 */
	public static ImageIcon getIconLED(String name) {
		return toIcon(getIconImage("icons/led/" + name + ".png"));
	}

	private static ImageIcon toIcon(Image image) {
		return image == null ? null : new ImageIcon(image);
	}
}
