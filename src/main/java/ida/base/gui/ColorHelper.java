package ida.base.gui;

import java.awt.Color;

/**
 * Colour helpers for table cells.
 */
public final class ColorHelper {

	private ColorHelper() {
	}

	/**
	 * Gives a readable foreground for the given background: black on light colours, white on dark
	 * ones. The choice is by the WCAG relative luminance, taking the colour with the higher
	 * contrast. (The plain RGB complement reads badly on mid-tones, e.g. grey on grey.)
	 *
	 * @param background The background colour (null gives black)
	 * @return Color.BLACK or Color.WHITE
	 */
	public static Color invertColor(Color background) {
		if (background == null) {
			return Color.BLACK;
		}
		double l = 0.2126 * linear(background.getRed()) + 0.7152 * linear(background.getGreen())
				+ 0.0722 * linear(background.getBlue());
		// Contrast with black (l + 0.05) / 0.05 equals contrast with white 1.05 / (l + 0.05) at
		// l = 0.179.
		return l > 0.179 ? Color.BLACK : Color.WHITE;
	}

	/** sRGB channel (0..255) to linear light (0..1). */
	private static double linear(int channel) {
		double c = channel / 255.0;
		return c <= 0.03928 ? c / 12.92 : Math.pow((c + 0.055) / 1.055, 2.4);
	}
}
