package unnamed;

import com.iplay.wcp2008.WCP2008;

import javax.microedition.lcdui.Graphics;

/**
 * The menus of mode 0. A screen is a list worked out from the live data whenever it is drawn or
 * used, so a changed option, medal or login shows at once. Screen numbers are the ones the rest
 * of the game uses: 0 main, 1 quick game, 3 players, 6 achievements, 12 challenges, 17 league,
 * 18 game of a new league, 25 survival, 26 options, 27 languages, 34 score tables, 39 online.
 * As nextScreen, 2 ends the program.
 *
 * Menu words are text ids: the game's own (122-124 games, 21 continue, 18/19 sound, 128/129 aim
 * assist, 189 quit, 11 select, 15 back, 6/7 yes/no, 125+ medals, 290-303 achievements) and 134-154
 * (see the items below). A question is message type 25 showing text `question`; readMessageKey
 * answers it.
 */
public final class MenuScreens {

	public static int screen;
	/** Screen size; runFrame keeps height current on the achievements screen. */
	public static int height;
	public static int width;
	/** Height of a face image; loadFaceImages sets it, messages lay out by it. */
	public static int faceHeight;
	/** The screen the menus come back to after a game (see returnScreen). */
	public static int returnTo;
	/** The question showing: its text id. */
	public static int question;
	/** A screen to go to on the next update, -1 for none. */
	public static int nextScreen = -1;
	/** 1: the league question (157) abandons the league. */
	public static int answerMode;
	/** Set when a question changed the list under the cursor: it is saved and the screen starts again. */
	public static int transition;
	public static int chosenLanguage;
	private static int sel;
	private static int top;
	/** Game mode chosen for a quick game. */
	private static int game;
	/** Score table shown on screen 34. */
	private static int table;
	private static final int[] GAMES = { 124, 123, 122 };
	private static final String[] LANGUAGES = { "English", "Fran\u00e7ais", "Italiano", "Deutsch", "Espa\u00f1ol" };

	/**
	 * Text ids of the items of the current screen; -1 marks a row that label() writes (a
	 * challenge, a language, an achievement, a score).
	 */
	private static int[] items() {
		switch (screen) {
		case 0:
			// quick game, league, challenges, survival, options, achievements, [online], quit
			if (WCP2008.operator != 0) {
				return new int[] { 134, 135, 136, 137, 138, 139, 140, 189 };
			}
			return new int[] { 134, 135, 136, 137, 138, 139, 189 };
		case 1:
		case 18:
			return GAMES;
		case 3:
			// one player, two players
			return new int[] { 141, 142 };
		case 17:
			// continue, abandon league; new league
			return Settings.leagueActive ? new int[] { 21, 143 } : new int[] { 144 };
		case 25:
			// start
			return new int[] { 146 };
		case 26:
			// hints on/off 147/148, language 149, reset all data 150
			return new int[] { Settings.soundOn ? 18 : 19, Settings.hintsOn ? 147 : 148, Settings.aimAssist ? 128 : 129, 149, 150 };
		case 39:
			// log in; score tables, rank, buddies
			return Profile.loggedIn ? new int[] { 152, 153, 154 } : new int[] { 151 };
		case 6:
			return rows(14);
		case 12:
			return rows(13);
		case 27:
			return rows(5);
		case 34:
			return rows(ScoreBoard.tables[table].count);
		default:
			return rows(0);
		}
	}

	private static int[] rows(int n) {
		int[] r = new int[n];
		for (int i = 0; i < n; i++) {
			r[i] = -1;
		}
		return r;
	}

	private static String label(int[] items, int i) {
		if (items[i] != -1) {
			return TextRenderer.getText(items[i]);
		}
		switch (screen) {
		case 6:
			return TextRenderer.getText(290 + i);
		case 12:
			// The trick shots (0-5) have no score: open is all their medal says.
			int medal = Profile.getChallengeMedal(i);
			return new StringBuffer().append(i + 1).append("  ").append(medalText(i < 6 && medal >= 0 ? -1 : medal)).toString();
		case 27:
			return LANGUAGES[i];
		default:
			return ScoreBoard.tables[table].texts[i];
		}
	}

	/**
	 * Profile's medals: -2 locked (text 145), -1 none, 0..2 bronze, silver, gold (125 + medal).
	 */
	private static String medalText(int medal) {
		if (medal == -2) {
			return TextRenderer.getText(145);
		}
		return medal >= 0 ? TextRenderer.getText(125 + medal) : "";
	}

	private static String title() {
		switch (screen) {
		case 1:
		case 3:
			return TextRenderer.getText(134);
		case 17:
			return TextRenderer.getText(135);
		case 18:
			return TextRenderer.getText(144);
		case 12:
			return TextRenderer.getText(136);
		case 25:
			return TextRenderer.getText(137);
		case 26:
			return TextRenderer.getText(138);
		case 6:
			return TextRenderer.getText(139);
		case 27:
			return TextRenderer.getText(149);
		case 39:
			return TextRenderer.getText(140);
		case 34:
			return ScoreBoard.tables[table].name;
		default:
			return null;
		}
	}

	/** The screen Back goes to; -1 on the main menu. */
	private static int parent() {
		switch (screen) {
		case 3:
			return 1;
		case 18:
			return 17;
		case 27:
			return 26;
		case 34:
			return 39;
		case 0:
			return -1;
		default:
			return 0;
		}
	}

	/**
	 * The screen a game returns to, from returnTo: 32 (trick shots) and 12 the challenges, 25
	 * survival, 38 and 16 online, 17 the league, which has ended, 0 the main menu.
	 */
	static int returnScreen() {
		switch (returnTo) {
		case 32:
			return 12;
		case 16:
		case 38:
			return 39;
		case 17:
			// handleLeagueGame cleared the league and its save; it is no longer running.
			Settings.leagueActive = false;
			Storage.save();
			return 17;
		default:
			return returnTo;
		}
	}

	/** Keys as keyPressed passes them: 1/2/5/6/8 for up/left/right/down/fire, or the digits. */
	public static void onKey(int key) {
		int[] items = items();
		int n = items.length;
		switch (key) {
		case 1:
		case 50:
			if (n > 0) {
				sel = (sel + n - 1) % n;
			}
			break;
		case 6:
		case 56:
			if (n > 0) {
				sel = (sel + 1) % n;
			}
			break;
		case 2:
		case 52:
		case 5:
		case 54:
			if (screen == 34) {
				table = (table + (key == 2 || key == 52 ? 8 : 1)) % 9;
				sel = 0;
				top = 0;
			}
			break;
		case -7:
			if (parent() != -1) {
				show(parent());
			}
			break;
		case -6:
		case 8:
		case 53:
			if (sel < n) {
				choose(items[sel], sel);
			}
			break;
		default:
			break;
		}
	}

	private static void choose(int item, int index) {
		switch (item) {
		case 134:
			show(1);
			break;
		case 135:
			show(17);
			break;
		case 136:
			show(12);
			break;
		case 137:
			show(25);
			break;
		case 138:
			show(26);
			break;
		case 139:
			show(6);
			break;
		case 140:
			show(39);
			break;
		case 189:
			ask(3);
			break;
		case 122:
		case 123:
		case 124:
			if (screen == 1) {
				game = item;
				show(3);
				break;
			}
			ready();
			League.clear();
			Settings.leagueActive = true;
			EventQueue.setCurrent(EventQueue.createLeagueGame(item));
			// The lag's turns save the league before the first rack sets the mode.
			PoolCanvas.gameMode = item;
			PoolCanvas.playerFaces[1] = League.getResult(0, 0).players[1];
			PoolCanvas.framesInMatch = League.frames[0];
			go();
			break;
		case 141:
		case 142:
			ready();
			EventQueue.setCurrent(EventQueue.createQuickGame(item - 140, game));
			go();
			break;
		case 21:
			ready();
			PoolCanvas.resumeSavedGame();
			quitCheck();
			break;
		case 143:
			answerMode = 1;
			ask(157);
			break;
		case 144:
			show(18);
			break;
		case 146:
			ready();
			EventQueue.setCurrent(EventQueue.createSurvival());
			go();
			break;
		case 18:
		case 19:
			Settings.soundOn = !Settings.soundOn;
			if (Settings.soundOn) {
				PoolCanvas.playMusic();
			} else {
				PoolCanvas.stopMusic();
			}
			Storage.save();
			break;
		case 147:
		case 148:
			Settings.hintsOn = !Settings.hintsOn;
			// Hints each show once; switching them on shows them all again.
			for (int i = 0; Settings.hintsOn && i < Settings.hints.length; i++) {
				Settings.hints[i] = true;
			}
			Storage.save();
			break;
		case 128:
		case 129:
			Settings.aimAssist = !Settings.aimAssist;
			Storage.save();
			break;
		case 149:
			show(27);
			break;
		case 150:
			ask(156);
			break;
		case 151:
			PoolCanvas.showServerWait(WCP2008.registered ? 9 : 5);
			break;
		case 152:
			PoolCanvas.showServerWait(2);
			break;
		case 153:
			PoolCanvas.showServerWait(7);
			break;
		case 154:
			PoolCanvas.showServerWait(8);
			break;
		default:
			if (screen == 12 && Profile.getChallengeMedal(index) != -2) {
				ready();
				EventQueue.setCurrent(EventQueue.createChallenge(index));
				go();
			} else if (screen == 27) {
				chosenLanguage = index;
				ask(325);
			}
			break;
		}
	}

	/** Readies the table and the game sounds; the game event is pushed after this. */
	private static void ready() {
		PoolCanvas.initGameSounds();
		PoolCanvas.resetGame();
		// A timed game leaves its clock on, and a running clock ends any game at 0.
		PoolCanvas.countdownActive = false;
	}

	private static void go() {
		PoolCanvas.startGame();
		quitCheck();
	}

	/**
	 * setMode(1) turns a pending quit into a loader run instead of a game; the quit is raised
	 * again for the loader, which ends the program.
	 */
	private static void quitCheck() {
		if (PoolCanvas.mode != 1) {
			WCP2008.quitRequested = true;
		}
	}

	private static void ask(int id) {
		question = id;
		String text = TextRenderer.getText(id);
		if (id == 325) {
			text = new StringBuffer().append(text).append('\n').append(LANGUAGES[chosenLanguage]).toString();
		}
		PoolCanvas.showMessage(text, 25, 0, -1, true, -1, null, false);
	}

	/** Carries out what an answered question left: leaving, or a changed list. */
	public static void update() {
		if (nextScreen == 2) {
			nextScreen = -1;
			Storage.save();
			PoolCanvas.setMode(2);
			return;
		}
		if (nextScreen != -1) {
			show(nextScreen);
			nextScreen = -1;
		}
		if (transition != 0) {
			transition = 0;
			Storage.save();
			show(screen);
		}
	}

	public static void paint(Graphics g) {
		int lh = TextRenderer.lineHeight;
		g.setColor(0x0b4a1e);
		g.fillRect(0, 0, width, height);
		int y = lh;
		String title = title();
		if (title != null) {
			TextRenderer.drawString(g, title, width >> 1, y, 1);
		}
		y += lh << 1;
		int[] items = items();
		int rows = (height - y) / lh - 2;
		if (sel >= items.length) {
			sel = items.length > 0 ? items.length - 1 : 0;
		}
		if (sel < top) {
			top = sel;
		} else if (sel >= top + rows) {
			top = sel - rows + 1;
		}
		for (int i = top; i < items.length && i < top + rows; i++) {
			if (screen == 6) {
				// an achievement's box, filled once it is unlocked
				g.setColor(0xffffff);
				g.drawRect(4, y + 2, lh - 5, lh - 5);
				if (FlagSet.isFlagSet(i)) {
					g.fillRect(6, y + 4, lh - 8, lh - 8);
				}
			}
			TextRenderer.setHighlight(i == sel);
			TextRenderer.drawString(g, label(items, i), width >> 1, y, 1);
			y += lh;
		}
		if (screen == 25) {
			TextRenderer.drawString(g, medalText(Profile.getSurvivalMedal()), width >> 1, y + lh, 1);
		}
		TextRenderer.drawSoftKeys(g);
	}

	/** Soft keys: yes/no on a question, the message keys on other messages, else select/back. */
	public static void refreshSoftKeys() {
		if (PoolCanvas.messageShowing) {
			switch (PoolCanvas.messageTypes[0]) {
			case 25:
				TextRenderer.setSoftKeys(6, 7);
				return;
			case 24:
				TextRenderer.setSoftKeys(-1, 15);
				return;
			default:
				TextRenderer.setSoftKeys(21, -1);
				return;
			}
		}
		TextRenderer.setSoftKeys(11, screen == 0 ? -1 : 15);
	}

	/** Mode 13 frees what the game holds: the menus start again on the main screen. */
	public static void release() {
		screen = 0;
		sel = 0;
		top = 0;
		nextScreen = -1;
		transition = 0;
	}

	public static void open(int id, int w, int h) {
		width = w;
		height = h;
		show(id);
	}

	public static void show(int id) {
		screen = id;
		sel = 0;
		top = 0;
		table = 0;
		refreshSoftKeys();
	}
}
