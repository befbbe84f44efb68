package ida.gui.tools;

import ida.base.data.links.ExternalLink;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.font.TextAttribute;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.plaf.FontUIResource;
import javax.swing.plaf.UIResource;

import tf.base.Trans;

/**
 * A label that shows a link (blue, underlined, hand cursor) and opens it on a click.
 * <p>
 * The underline is a font attribute rather than html, so that callers can set a plain text (a
 * path) with {@link #setText(String)} or derive a bold font and keep the link look.
 */
public class LinkLabel extends JLabel {
	private static final long serialVersionUID = 1L;

	private static final Color LINK_COLOR = new Color(0, 0, 238);

	/**
	 * @param link The link to open on a click
	 * @param text The text to show; null shows the link's address
	 */
	public LinkLabel(ExternalLink link, Trans text) {
		super((text != null ? text : link.getLinkURL()).getTranslation());
		setForeground(LINK_COLOR);
		setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		setToolTipText(link.getLinkURL().getTranslation());
		addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// Opening may take a moment (file manager, browser), so not on the event thread.
				Thread opener = new Thread(link::open, "LinkLabel-open");
				opener.setDaemon(true);
				opener.start();
			}
		});
	}

	/**
	 * Underlines every font the label gets: the look and feel's one and any a caller sets (e.g. a
	 * bold one). A look-and-feel font stays a UIResource, so a later look-and-feel change still
	 * replaces it.
	 */
	@Override
	public void setFont(Font font) {
		if (font != null && !TextAttribute.UNDERLINE_ON.equals(font.getAttributes().get(TextAttribute.UNDERLINE))) {
			Font underlined = font.deriveFont(Map.of(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON));
			font = font instanceof UIResource ? new FontUIResource(underlined) : underlined;
		}
		super.setFont(font);
	}
}
