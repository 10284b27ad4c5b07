package unnamed;

import com.iplay.wcp2008.WCP2008;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The loader. While open it takes all input and painting (runFrame, paint) and loads, one step a
 * frame, what the menus need: the saved data, the texts of Settings.language, the HUD images
 * and the menu sounds. Then it hands the canvas back in menu mode. Code 2 (a new language) loads
 * the texts only.
 */
public final class MenuSystem {

	/** Steps done of progressMax; the loading menu 22 and the loading screen draw them as a bar. */
	public static int progress;
	/** Saved data, texts, the 17 HUD images, sounds. */
	public static int progressMax = 20;
	/** The language whose texts are in, -1 before any. */
	private static int language = -1;
	private static PoolCanvas canvas;
	private static boolean open;
	private static boolean textsOnly;
	private static boolean dataLoaded;

	public static void attach(PoolCanvas c) {
		canvas = c;
	}

	/**
	 * Mode 15 while loading: the canvas paints nothing of its own and takes no key, and setMode(0)
	 * at the end starts the menus afresh.
	 */
	public static void open(int code) {
		open = true;
		textsOnly = code == 2;
		progress = 0;
		PoolCanvas.setMode(15);
	}

	public static boolean isOpen() {
		return open;
	}

	/** Nothing on the loading screen takes a key: keys are dropped until the menus are back. */
	public static void onKey(int key) {
	}

	/** One loading step and the loading screen; a quit request ends the program instead. */
	public static void update() {
		if (WCP2008.quitRequested) {
			WCP2008.running = false;
			return;
		}
		if (progress == 0) {
			if (!dataLoaded && !textsOnly) {
				Storage.load();
				dataLoaded = true;
			}
			progress = 1;
		} else if (progress == 1) {
			if (language != Settings.language) {
				TextRenderer.loadTexts(Settings.language);
				language = Settings.language;
			}
			progress = textsOnly ? progressMax : 2;
		} else if (progress < progressMax - 1) {
			// One image a call; true once all are in (at once when they already are).
			progress = PoolCanvas.loadNextImage() ? progressMax - 1 : Math.min(progress + 1, progressMax - 2);
		} else if (progress == progressMax - 1) {
			PoolCanvas.initMenuSounds();
			progress = progressMax;
		} else {
			finish();
			return;
		}
		draw();
	}

	/** Back to the menus, at the screen the last game asks for (MenuScreens.returnTo). */
	private static void finish() {
		open = false;
		// The loading menu 22 of the next game starts from an empty bar.
		progress = 0;
		PoolCanvas.setMode(0);
		if (!textsOnly) {
			MenuScreens.open(MenuScreens.returnScreen(), canvas.getWidth(), canvas.getHeight());
		}
		MenuScreens.refreshSoftKeys();
		if (!SoundPlayer.isPlaying()) {
			PoolCanvas.playMusic();
		}
	}

	/** The loading screen, into the back buffer that paint copies: a title and a bar. */
	private static void draw() {
		int w = canvas.getWidth();
		int h = canvas.getHeight();
		if (canvas.backBuffer == null) {
			canvas.backBuffer = Image.createImage(w, h);
		}
		Graphics g = canvas.backBuffer.getGraphics();
		TextRenderer.beginFrame(g, w, h);
		g.setColor(0);
		g.fillRect(0, 0, w, h);
		int barWidth = w * 3 / 4;
		int x = w - barWidth >> 1;
		int y = h >> 1;
		g.setColor(0xffffff);
		g.drawRect(x, y, barWidth, 8);
		g.fillRect(x + 2, y + 2, (barWidth - 3) * progress / progressMax, 5);
		if (language != -1) {
			TextRenderer.drawTextId(g, 49, w >> 1, y - TextRenderer.lineHeight * 2, 1);
		}
	}
}
