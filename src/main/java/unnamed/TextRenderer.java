package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Texts by id, in /text0.txt .. /text4.txt as UTF-8 "id=text" lines; '|' breaks a line and %n, %t, %s take the next argument as a number, the text of that id, or a string.
 */
public final class TextRenderer {

	private static final int COLOUR = 0xffffff;
	private static final int HIGHLIGHT = 0xffcc00;
	private static final int DIM = 0x808080;
	public static int lineHeight;
	public static int wrapWidth;
	public static int leftSoftKey = -1;
	/**
	 * Soft keys hold text ids; -1 shows none, and a lower one shows the text of -id dimmed, a
	 * label that matches no action.
	 */
	public static int rightSoftKey = -1;
	private static String[] texts = new String[0];
	private static Font font;
	private static int screenWidth;
	private static int screenHeight;
	private static boolean highlight;
	// the clip rectangles of clipTo, four ints each; clearClip goes back one
	private static final int[] clips = new int[16];
	private static int clipDepth;
	// the front message as wrapText laid it out
	private static String[] message = new String[0];
	private static int messageMax;
	private static int messageScroll;
	private static int tableWidth;

	/**
	 * Language 0 English, 1 French, 2 Italian, 3 German, 4 Spanish.
	 */
	public static void loadTexts(int language) {
		try {
			String all = new String(read(new StringBuffer().append("/text").append(language).append(".txt").toString()), "UTF-8");
			String[] loaded = new String[400];
			int start = 0;
			while (start < all.length()) {
				int end = all.indexOf('\n', start);
				if (end < 0) {
					end = all.length();
				}
				String line = all.substring(start, end).trim();
				start = end + 1;
				int equals = line.indexOf('=');
				if (equals > 0) {
					int id = Integer.parseInt(line.substring(0, equals));
					if (id >= loaded.length) {
						String[] grown = new String[id * 2];
						System.arraycopy(loaded, 0, grown, 0, loaded.length);
						loaded = grown;
					}
					loaded[id] = line.substring(equals + 1).replace('|', '\n');
				}
			}
			texts = loaded;
		} catch (Exception e) {
		}
	}

	/**
	 * The bytes of a resource (the texts, the sounds), or null when it cannot be read.
	 */
	static byte[] read(String path) {
		try {
			InputStream in = TextRenderer.class.getResourceAsStream(path);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int n;
			while ((n = in.read(buffer)) > 0) {
				bytes.write(buffer, 0, n);
			}
			in.close();
			return bytes.toByteArray();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * The plain system font; text wraps 20 px in from each side.
	 */
	public static void setScreenSize(int width, int height) {
		screenWidth = width;
		screenHeight = height;
		font = Font.getDefaultFont();
		lineHeight = font.getHeight();
		wrapWidth = width - 40;
	}

	public static String getText(int id) {
		return id >= 0 && id < texts.length && texts[id] != null ? texts[id] : "";
	}

	/**
	 * Fills %n with a number and %t with the text of that id.
	 */
	public static String formatNumbers(int id, int[] args) {
		return format(id, args, null);
	}

	/**
	 * Fills every placeholder with the next string.
	 */
	public static String formatStrings(int id, String[] args) {
		return format(id, null, args);
	}

	private static String format(int id, int[] numbers, String[] strings) {
		String text = getText(id);
		StringBuffer out = new StringBuffer();
		int arg = 0;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			char kind = c == '%' && i + 1 < text.length() ? text.charAt(i + 1) : ' ';
			if (kind == 'n' || kind == 't' || kind == 's') {
				if (strings != null) {
					out.append(strings[arg]);
				} else if (kind == 't') {
					out.append(getText(numbers[arg]));
				} else {
					out.append(numbers[arg]);
				}
				arg++;
				i++;
			} else {
				out.append(c);
			}
		}
		return out.toString();
	}

	public static int stringWidth(String text) {
		return font.stringWidth(text);
	}

	public static int textIdWidth(int id) {
		return stringWidth(getText(id));
	}

	public static int countLines(int id, int width) {
		return wrap(getText(id), width).length;
	}

	public static int countStringLines(String text, int width) {
		return wrap(text, width).length;
	}

	/**
	 * Breaks at '\n' and, where a line is wider than width, at its last space that fits (or inside
	 * a word with no space). Always at least one line.
	 */
	static String[] wrap(String text, int width) {
		Vector lines = new Vector();
		int start = 0;
		do {
			int stop = text.indexOf('\n', start);
			if (stop < 0) {
				stop = text.length();
			}
			int end = stop;
			while (end > start + 1 && font.substringWidth(text, start, end - start) > width) {
				int space = text.lastIndexOf(' ', end - 1);
				end = space > start ? space : end - 1;
			}
			lines.addElement(text.substring(start, end));
			if (end == stop) {
				start = stop + 1;
			} else {
				start = text.charAt(end) == ' ' ? end + 1 : end;
			}
		} while (start <= text.length());
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	/**
	 * Lays out the front message; up to maxLines show at once, and scrollUp/scrollDown move
	 * through the rest. Returns the number of lines.
	 */
	public static int wrapText(String text, int width, int maxLines) {
		message = wrap(text, width);
		messageMax = maxLines;
		messageScroll = 0;
		return message.length;
	}

	public static void scrollUp() {
		if (messageScroll > 0) {
			messageScroll--;
		}
	}

	public static void scrollDown() {
		if (messageScroll + messageMax < message.length) {
			messageScroll++;
		}
	}

	/**
	 * Arrows at the right of the box show that the message scrolls.
	 */
	public static void drawWrapped(Graphics g, int x, int y, int anchor) {
		int count = Math.min(message.length, messageMax);
		drawLines(g, message, messageScroll, count, x, y, anchor);
		if (messageScroll > 0) {
			PoolCanvas.drawArrow(g, screenWidth - 10, y + 2, 2, PoolCanvas.arrowSize, COLOUR);
		}
		if (messageScroll + count < message.length) {
			PoolCanvas.drawArrow(g, screenWidth - 10, y + count * lineHeight - 2, 4, PoolCanvas.arrowSize, COLOUR);
		}
	}

	public static void drawWrappedCentered(Graphics g, int y) {
		drawWrapped(g, screenWidth >> 1, y, Graphics.HCENTER);
	}

	public static void setSoftKeys(int left, int right) {
		leftSoftKey = left;
		rightSoftKey = right;
	}

	public static void drawSoftKeys(Graphics g) {
		drawSoftKey(g, leftSoftKey, 2, Graphics.LEFT);
		drawSoftKey(g, rightSoftKey, screenWidth - 2, Graphics.RIGHT);
	}

	private static void drawSoftKey(Graphics g, int id, int x, int anchor) {
		if (id != -1) {
			put(g, getText(id < 0 ? -id : id), x, screenHeight - lineHeight, anchor, id < 0 ? DIM : COLOUR);
		}
	}

	/**
	 * Starts a frame: whole-screen clip, the font, no highlight.
	 */
	public static void beginFrame(Graphics g, int width, int height) {
		screenWidth = width;
		screenHeight = height;
		clipDepth = 0;
		highlight = false;
		g.setClip(0, 0, width, height);
		g.setFont(font);
	}

	/**
	 * The next string or text drawn is in the highlight colour.
	 */
	public static void setHighlight(boolean on) {
		highlight = on;
	}

	/**
	 * Anchors are Graphics bits; VCENTER (2) centres the text on y.
	 */
	public static void drawString(Graphics g, String text, int x, int y, int anchor) {
		drawLines(g, new String[] { text }, 0, 1, x, y, anchor);
	}

	/**
	 * Draws the text wrapped to wrapWidth and returns its line count.
	 */
	public static int drawTextId(Graphics g, int id, int x, int y, int anchor) {
		String[] lines = wrap(getText(id), wrapWidth);
		drawLines(g, lines, 0, lines.length, x, y, anchor);
		return lines.length;
	}

	public static void drawFormatted(Graphics g, int id, int x, int y, int anchor, int[] args) {
		String[] lines = wrap(formatNumbers(id, args), wrapWidth);
		drawLines(g, lines, 0, lines.length, x, y, anchor);
	}

	private static void drawLines(Graphics g, String[] lines, int from, int count, int x, int y, int anchor) {
		if ((anchor & Graphics.VCENTER) != 0) {
			y -= count * lineHeight >> 1;
		} else if ((anchor & Graphics.BOTTOM) != 0) {
			y -= count * lineHeight;
		}
		for (int i = 0; i < count; i++) {
			put(g, lines[from + i], x, y + i * lineHeight, anchor, highlight ? HIGHLIGHT : COLOUR);
		}
		highlight = false;
	}

	// one line from its top, with a dark shadow so it reads on the table too
	private static void put(Graphics g, String text, int x, int y, int anchor, int colour) {
		int align = anchor & (Graphics.HCENTER | Graphics.RIGHT);
		if (align == 0) {
			align = Graphics.LEFT;
		}
		g.setFont(font);
		g.setColor(0);
		g.drawString(text, x + 1, y + 1, align | Graphics.TOP);
		g.setColor(colour);
		g.drawString(text, x, y, align | Graphics.TOP);
	}

	/**
	 * A knock-out round is named by its number of matches: the last 32, 16, then quarter-finals,
	 * semi-finals and the final (texts 373-376).
	 */
	private static String roundName(int round) {
		int matches = League.matches[round];
		if (matches > 4) {
			return formatNumbers(373, new int[] { matches * 2 });
		}
		return getText(matches == 4 ? 374 : matches == 2 ? 375 : 376);
	}

	/**
	 * Lines of the round name above the league table, the most any round needs.
	 */
	public static int headerLines(int width) {
		int most = 1;
		for (int r = 0; r < League.matches.length; r++) {
			most = Math.max(most, wrap(roundName(r), width).length);
		}
		return most;
	}

	/**
	 * One page of menu 28: the round name at top, then each match as three lines (player, score,
	 * player) from y, scrolled and clipped to the box between the name and bottom. The user's
	 * name is highlighted; an unplayed match shows text 23.
	 */
	public static void drawLeagueTable(Graphics g, int round, int x, int y, int top, int width, int colWidth, int bottom) {
		tableWidth = width;
		String[] name = wrap(roundName(round), colWidth);
		drawLines(g, name, 0, name.length, x, top, Graphics.HCENTER);
		int header = headerLines(colWidth) * lineHeight;
		g.clipRect(x - (width >> 1), top + header, width, bottom - top - header);
		y += header;
		for (int i = 0; i < League.matches[round]; i++) {
			MatchResult match = League.getResult(round, i);
			String score = match.scores[0] < 0 ? getText(23) : new StringBuffer().append(match.scores[0]).append(" - ").append(match.scores[1]).toString();
			for (int line = 0; line < 3; line++) {
				int face = match.players[line >> 1];
				String text = line == 1 ? score : PoolCanvas.getPlayerName(face);
				put(g, text, x, y, Graphics.HCENTER, line != 1 && face == 31 ? HIGHLIGHT : COLOUR);
				y += lineHeight;
			}
		}
		restoreClip(g);
	}

	/**
	 * Arrows to the pages left and right of this one, and a bar beside the table when the round
	 * has more matches than rows show (lines text lines each).
	 */
	public static void drawScrollBar(Graphics g, int top, int bottom, int scroll, int rows, int page, int round, int lines) {
		int left = screenWidth - tableWidth >> 1;
		int right = left + tableWidth;
		int middle = top + bottom >> 1;
		if (page > 0) {
			PoolCanvas.drawArrow(g, left + 2, middle, 1, PoolCanvas.arrowSize, COLOUR);
		}
		if (page < round) {
			PoolCanvas.drawArrow(g, right - 8, middle, 3, PoolCanvas.arrowSize, COLOUR);
		}
		int total = League.matches[page];
		if (total > rows) {
			int height = bottom - top;
			int first = -scroll / (lines * lineHeight);
			g.setColor(DIM);
			g.fillRect(right - 4, top, 2, height);
			g.setColor(COLOUR);
			g.fillRect(right - 4, top + height * first / total, 2, height * rows / total);
		}
	}

	public static void clipTo(Graphics g, int x, int y, int w, int h) {
		int i = clipDepth++ * 4;
		clips[i] = x;
		clips[i + 1] = y;
		clips[i + 2] = w;
		clips[i + 3] = h;
		g.setClip(x, y, w, h);
	}

	public static void clearClip(Graphics g) {
		if (clipDepth > 0) {
			clipDepth--;
		}
		restoreClip(g);
	}

	/**
	 * Sets the clip of the last clipTo again (the whole screen if none).
	 */
	public static void restoreClip(Graphics g) {
		if (clipDepth == 0) {
			g.setClip(0, 0, screenWidth, screenHeight);
			return;
		}
		int i = (clipDepth - 1) * 4;
		g.setClip(clips[i], clips[i + 1], clips[i + 2], clips[i + 3]);
	}
}
