package ida.gui.tools;

import ida.base.ReleaseInfos;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JPanel;

import tf.base.Trans;

/**
 * The splash window shown while a program starts: an undecorated frame of 400 x 200 pixels in the
 * middle of the screen with the program icon and a text that a text drawer paints.
 */
public class LoadFrame extends JFrame {
	private static final long serialVersionUID = 1L;

	public static final Trans LOADING = new Trans("LOADING", "Lade ...");

	private static final int WIDTH = 400;
	private static final int HEIGHT = 200;
	private static final int MARGIN = 20;

	private final transient Image icon;
	private transient Consumer<Graphics> textDrawer = g -> drawLoadFrameText(g, false);

	/**
	 * @param icon The icon shown in the window and used as the window icon (may be null)
	 */
	public LoadFrame(Image icon) {
		this.icon = icon;
		setUndecorated(true);
		if (icon != null) {
			setIconImage(icon);
		}
		JPanel content = new JPanel() {
			private static final long serialVersionUID = 1L;

			@Override
			protected void paintComponent(Graphics g) {
				super.paintComponent(g);
				if (LoadFrame.this.icon != null) {
					g.drawImage(LoadFrame.this.icon, MARGIN, MARGIN, this);
				}
				textDrawer.accept(g);
			}
		};
		content.setBackground(Color.WHITE);
		content.setBorder(BorderFactory.createLineBorder(new Color(100, 0, 0), 2));
		setContentPane(content);
		setSize(WIDTH, HEIGHT);
		setLocationRelativeTo(null);
	}

	/**
	 * @param title The frame title (for the task bar), also painted in the window
	 */
	public void initTitle(String title) {
		setTitle(title);
		repaint();
	}

	/**
	 * @param textDrawer Paints the text of the window, e.g. {@code g -> drawLoadFrameText(g, true)}
	 */
	public void setTextDrawer(Consumer<Graphics> textDrawer) {
		this.textDrawer = textDrawer;
		repaint();
	}

	/**
	 * Paints the frame title (the software name while it has none) beside the icon and, when
	 * loading, "Lade ..." below it.
	 *
	 * @param g       The graphics of the window content
	 * @param loading Whether to paint the loading line
	 */
	public void drawLoadFrameText(Graphics g, boolean loading) {
		Graphics2D g2 = (Graphics2D) g.create();
		try {
			g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			g2.setColor(new Color(100, 0, 0));
			int x = MARGIN + (icon != null ? icon.getWidth(null) + MARGIN : 0);
			String title = !getTitle().isEmpty() ? getTitle() : ReleaseInfos.SOFTWARE_NAME.getTranslation();
			g2.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 24));
			int y = MARGIN + g2.getFontMetrics().getAscent();
			g2.drawString(title, x, y);
			if (loading) {
				g2.setColor(Color.DARK_GRAY);
				g2.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 14));
				g2.drawString(LOADING.getTranslation(), x, HEIGHT - MARGIN - g2.getFontMetrics().getDescent());
			}
		} finally {
			g2.dispose();
		}
	}
}
