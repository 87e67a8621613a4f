package game;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The text service: the game's four fonts, drawn with the MIDP system fonts in their own colours
 * over a dark shadow. Font 0 is body text, 1 titles and text entry, 2 plain rows and soft keys,
 * 3 selected rows.
 */
public final class Loader {

	/**
	 * styles, sizes and colors are indexed by font number and must each have four entries.
	 */
	private static final int[]	styles	= { Font.STYLE_PLAIN, Font.STYLE_BOLD, Font.STYLE_PLAIN, Font.STYLE_BOLD };

	private static final int[]	sizes	= { Font.SIZE_SMALL, Font.SIZE_MEDIUM, Font.SIZE_MEDIUM, Font.SIZE_MEDIUM };

	private static final int[]	colors	= { 0xFFFFFF, 0xFFD040, 0xC8D8FF, 0xFFFFFF };

	private static Font[]		fonts;

	private static Font font(int font) {
		// The fonts are built on first use. reload clears them, so the next draw rebuilds them.
		if (fonts == null) {
			fonts = new Font[4];
			for (int i = 0; i < 4; i++) {
				fonts[i] = Font.getFont(Font.FACE_PROPORTIONAL, styles[i], sizes[i]);
			}
		}
		return fonts[font];
	}

	/**
	 * Draws text at an anchor that may also be VCENTER (as 3 = HCENTER | VCENTER), which
	 * Graphics.drawString does not take; a missing horizontal or vertical part means LEFT or TOP.
	 */
	public static void drawString(int font, String text, int x, int y, int anchor) {
		drawChars(font, text.toCharArray(), 0, text.length(), x, y, anchor);
	}

	public static void drawChars(int font, char[] text, int offset, int length, int x, int y, int anchor) {
		Graphics g = GMIDlet.graphics;
		Font f = font(font);
		if ((anchor & Graphics.VCENTER) != 0) {
			// Example: a 14 px high font is drawn 7 px higher and anchored at TOP.
			y -= f.getHeight() >> 1;
			anchor &= ~Graphics.VCENTER;
			anchor |= Graphics.TOP;
		}
		if ((anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT)) == 0) {
			anchor |= Graphics.LEFT;
		}
		if ((anchor & (Graphics.TOP | Graphics.BASELINE | Graphics.BOTTOM)) == 0) {
			anchor |= Graphics.TOP;
		}
		int color = g.getColor();
		g.setFont(f);
		g.setColor(0);
		// The black copy, 1 px right and down, is the shadow. The coloured text goes on top, then
		// the caller's colour is restored.
		g.drawChars(text, offset, length, x + 1, y + 1, anchor);
		g.setColor(colors[font]);
		g.drawChars(text, offset, length, x, y, anchor);
		g.setColor(color);
	}

	public static int stringWidth(int font, String text) {
		// The +1 counts the shadow's extra pixel.
		return font(font).stringWidth(text) + 1;
	}

	public static int charsWidth(int font, char[] text, int offset, int length) {
		return font(font).charsWidth(text, offset, length) + 1;
	}

	/** Height of a line of the font, shadow included. */
	public static int getFontHeight(int font) {
		return font(font).getHeight() + 1;
	}

	/**
	 * Reloads the fonts after a language change. The system fonts need no resource, so the class
	 * that owns the resources is not read.
	 */
	public static void reload(Class owner) {
		fonts = null;
	}
}
