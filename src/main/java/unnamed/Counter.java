package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A HUD figure: the score, pot, challenge and countdown counters. value is the true figure at
 * once; the shown figure counts towards it in tick. Digits are drawn with the system font.
 */
public final class Counter {

	private static Font font;
	private static int cellWidth;
	public int value;
	public int digits;
	/**
	 * The figure on screen. With rolling set it moves towards value a little every tick.
	 */
	int shown;
	private boolean rolling;
	// flashes per second, and the value at and below which it flashes
	private int flashRate;
	private int flashLimit;
	private int clock;

	public Counter(int digits, boolean rolling) {
		this.digits = digits;
		this.rolling = rolling;
	}

	/**
	 * Picks the system font and the width of one digit cell, the widest of 0..9.
	 */
	public static void loadFont() {
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
		cellWidth = 0;
		for (char c = '0'; c <= '9'; c++) {
			if (font.charWidth(c) > cellWidth) {
				cellWidth = font.charWidth(c);
			}
		}
	}

	public static int digitWidth() {
		return cellWidth;
	}

	public void reset() {
		setValue(0);
	}

	public void setValue(int v) {
		value = v;
		shown = v;
	}

	public void add(int n) {
		value += n;
		if (!rolling) {
			shown = value;
		}
	}

	/**
	 * Moves the shown figure by a fifth of the gap per 40 ms, and at least 1. Example: 550 points
	 * behind at 50 ms a frame shows +138 first.
	 */
	public void tick(int ms) {
		clock += ms;
		int gap = value - shown;
		int step = (gap < 0 ? -gap : gap) * ms / 200 + 1;
		if (gap > step) {
			shown += step;
		} else if (-gap > step) {
			shown -= step;
		} else {
			shown = value;
		}
	}

	/**
	 * Flashes rate times a second once the value is limit or less. A rate of 0 never flashes.
	 */
	public void setFlash(int rate, int limit) {
		flashRate = rate;
		flashLimit = limit;
		clock = 0;
	}

	/**
	 * True while a flashing counter is in the dark half of its period.
	 */
	boolean hidden() {
		return flashRate > 0 && value <= flashLimit && clock % (1000 / flashRate) >= 500 / flashRate;
	}

	/**
	 * The shown figure, padded with zeros to digits places.
	 */
	String text() {
		StringBuffer s = new StringBuffer(Integer.toString(shown));
		while (shown >= 0 && s.length() < digits) {
			s.insert(0, '0');
		}
		return s.toString();
	}

	/**
	 * Draws one digit per cell. x is the left edge, or the right edge with anchor RIGHT (8), or the
	 * centre with HCENTER (1); y is the top.
	 */
	public void draw(Graphics g, int x, int y, int anchor) {
		if (hidden()) {
			return;
		}
		String s = text();
		int width = s.length() * cellWidth;
		if ((anchor & Graphics.RIGHT) != 0) {
			x -= width;
		} else if ((anchor & Graphics.HCENTER) != 0) {
			x -= width >> 1;
		}
		g.setFont(font);
		for (int i = 0; i < s.length(); i++) {
			int cx = x + i * cellWidth + (cellWidth >> 1);
			g.setColor(0);
			g.drawChar(s.charAt(i), cx + 1, y + 1, Graphics.TOP | Graphics.HCENTER);
			g.setColor(0xffffff);
			g.drawChar(s.charAt(i), cx, y, Graphics.TOP | Graphics.HCENTER);
		}
	}
}
