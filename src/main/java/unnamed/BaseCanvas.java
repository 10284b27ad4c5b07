package unnamed;

import javax.microedition.lcdui.Canvas;

/**
 * The game's Canvas: full-screen mode and the suspended state. Going to the background
 * (PoolCanvas.hideNotify, which pauseApp also calls) sets suspended; paint then shows the
 * "Press 5" screen, and releasing 5 clears it and resumes.
 */
public abstract class BaseCanvas extends Canvas {

	public static boolean suspended = false;

	public BaseCanvas(boolean fullScreen) {
		setFullScreenMode(fullScreen);
	}
}
