/*
 * Runs a pool game on a MIDP canvas. runFrame is called once per frame, advances the active mode
 * (menu screens through MenuScreens and MenuSystem, play through runGameFrame) and then repaints
 * into a back buffer. During play, updateGame reads keys and ticks counters, then hands the frame
 * to an open pop-up menu, else to the front queued message, else to updateEvent and
 * updateGameInput. updateEvent drives nested EventQueue entries (game, match, frame, lag, turn and
 * shot), and their phases only advance while no menu or message holds their 8192 lock. A shot is
 * run to rest on the scratch set ballsC, judged by the rules for gameMode, replayed by TableView
 * and then copied into ballsA.
 */
package unnamed;

import com.iplay.wcp2008.WCP2008;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every field and most methods are static, so the one canvas instance mainly carries the back
 * buffer and receives MIDP paint, key and visibility callbacks, plus the server callbacks near the
 * end. commandAction is empty, so attached commands do nothing.
 */
public final class PoolCanvas extends BaseCanvas implements CommandListener {

	/**
	 * Set by the constructor. checkMidlet asks WCP2008.isRunning about it.
	 */
	public static WCP2008 wcp;
	/**
	 * runFrame moves lastFrameTime into prevFrameTime each frame and measures frameDelta from the
	 * pair. resetGame zeroes both.
	 */
	public static long lastFrameTime;
	public static long prevFrameTime;
	/**
	 * Milliseconds since the previous frame, clamped by runFrame to 1..1000. A long stall
	 * therefore never moves animations, timers or the power meter by more than one second in a
	 * single frame.
	 */
	public static int frameDelta;
	/**
	 * Number of leading slots in the ball arrays that take part in play: 16 for the eight-ball
	 * racks, 10 for nine-ball and 1 for a cue-only table. Ball loops use this count, not the array
	 * length of 17.
	 */
	public static int ballCount;
	/**
	 * The table as shown on screen and as judged between shots. Slot 0 is the cue ball.
	 */
	public static Ball[] ballsA;
	/**
	 * Shares the object-ball objects of ballsA in slots 1..16, but slot 0 is the separate cueBall.
	 * This lets updateAimPreview run the aiming guide without moving the real cue ball.
	 */
	public static Ball[] ballsB;
	/**
	 * Cue ball used only by the aiming guide. It is stored in ballsB[0], is marked aimOnly and has
	 * radius 850 like every other ball.
	 */
	public static Ball cueBall;
	/**
	 * Scratch copy of the table on which a shot is simulated to rest before any of it is shown.
	 * handleShotEvent copies its states and positions back into ballsA once the replay ends.
	 */
	public static Ball[] ballsC;
	// queued sounds: (priority << 8) | sound id, and the time each plays at
	public static int[] soundCodes = new int[20];
	/**
	 * Holds the play time of each entry in soundCodes. Entries stay in ascending time order, and
	 * both arrays always hold the same count, soundCount.
	 */
	public static int[] soundTimes = new int[20];
	/**
	 * Number of queued sounds. clearSoundQueue only resets this count and leaves the arrays as
	 * they are.
	 */
	public static int soundCount = 0;
	public static int shotTick = 0;
	/**
	 * Number of stepSimulation calls since resetTurnState.
	 */
	private static int simSteps = 0;
	/**
	 * True only while simulateShot runs a shot to rest. scorePot ignores pots when this is false,
	 * so the preview simulation never scores, and paint skips the table while it is true.
	 */
	public static boolean simulating = false;
	// pressure point preview
	public static boolean previewReady = false;
	/**
	 * Set when the aim or the preset power changes. updatePreview then reruns the preview
	 * simulation instead of reusing the last result.
	 */
	public static boolean previewDirty = true;
	/**
	 * Predicted resting spot of the cue ball, with the random spread from scatterPreview added.
	 * previewScale sets the size of that spread and never drops below 60.
	 */
	public static Position previewPos = new Position();
	/**
	 * Holds the cue ball position from player 0's lag shot. processShotResult saves it before
	 * setupCueOnly resets the table for player 1.
	 */
	public static Position cuePotPos = new Position();
	public static int previewScale = 60;

	/**
	 * Screen size and its halves, set by initLayout and again by sizeChanged.
	 */
	public static int screenWidth;
	public static int screenHeight;
	public static int halfWidth;
	public static int halfHeight;
	/**
	 * Hold counters for logical keys 0..19. updateKeys grows an entry while its key is down and
	 * caps it at 100. keyPrev keeps last frame's values, so keyHit is non-zero only on the first
	 * frame of a press.
	 */
	private static short[] keyHold;
	private static short[] keyHit;
	public static short[] keyPrev;
	/**
	 * Cue direction in the units produced by FixedMath.atan2 and read by FixedMath.dirX and dirY.
	 */
	public static int aimAngle;
	/**
	 * Aim direction scaled by 8, refreshed by drawTable on each paint.
	 */
	public static int aimDirX;
	public static int aimDirY;
	public static int debugThetaX;
	/**
	 * Milliseconds spent on the last frame's work, and the resulting frame rate. Both only feed
	 * the debug overlays.
	 */
	private static int frameMillis;
	private static int fps;
	/**
	 * Play sub-state read by updateGameInput, updateSoftKeys and drawHud. The values are: 0
	 * aiming, 1 setting spin, 2 challenge countdown, 3 oscillating power meter, 4 shot taken, 5
	 * replay, 6 placing the cue ball, 7 preset power with aim assist, 8 cheat screens, 9 picking a
	 * ball, 11 after a table reset.
	 */
	public static int gameState;
	/**
	 * The state before the last change, and the state to return to after state 8. setGameState
	 * restores savedGameState whenever the previous state was 8.
	 */
	private static int prevGameState;
	private static int savedGameState;
	/**
	 * The last five key codes pressed, oldest first. handleCheatKey shifts a new one in on each
	 * key.
	 */
	private static int[] cheatKeys = new int[5];
	/**
	 * Four-key sequences that handleCheatKey compares with the four keys typed after a pound key.
	 * The row index of a match is the cheat number.
	 */
	private static final int[][] cheatCodes = { { '1', '9', '7', '9' },
			{ '1', '9', '8', '4' }, { '2', '6', '0', '4' },
			{ '9', '6', '6', '4' }, { '7', '3', '7', '7' },
			{ '5', '4', '6', '3' }, { '6', '6', '7', '9' },
			{ '7', '5', '2', '9' }, { '2', '0', '0', '6' },
			{ '3', '0', '0', '0' }, { '7', '8', '3', '7' },
			{ '7', '2', '8', '3' }, { '4', '4', '6', '3' },
			{ '8', '3', '7', '8' }, { '9', '6', '6', '6' },
			{ '3', '3', '7', '8' } };
	// text id and number of argument variants for each debug message
	private static final int[][] debugMessages = { { 195, 0 }, { 196, 0 },
			{ 197, 0 }, { 198, 0 }, { 199, 0 }, { 200, 0 }, { 201, 0 },
			{ 202, 0 }, { 203, 0 }, { 204, 0 }, { 205, 0 }, { 213, 4 },
			{ 249, 3 }, { 233, 7 }, { 289, 14 }, { 236, 0 }, { 234, 0 },
			{ 222, 0 }, { 223, 0 }, { 224, 0 }, { 225, 0 }, { 226, 0 } };
	/**
	 * Argument text ids for debugMessages, stored back to back. The entries of message m start
	 * after the argument counts of all earlier messages. Messages 11 and 12 have 4 and 3
	 * arguments, so message 12 starts at index 4.
	 */
	private static final int[] debugMessageArgs = { 217, 216, 214, 215, 118,
			119, 120, 227, 218, 229, 231, 230, 235, 219, 290, 291, 292, 293,
			294, 295, 296, 297, 298, 299, 300, 301, 302, 303 };
	/**
	 * Active cheat screen number, or -1 for none. While it holds any value other than 10,
	 * runGameFrame skips the pause check, and for all values except 6 it holds the game in state
	 * 8.
	 */
	public static int cheatMode = -1;
	/**
	 * Key code from the last keyPressed, handed to handleCheatKey at the start of the next frame.
	 * Integer.MAX_VALUE means no key is waiting.
	 */
	private static int pendingKey = Integer.MAX_VALUE;
	/**
	 * Position in debugMessages, and in that message's argument variants, while cheat mode 6
	 * browses messages.
	 */
	private static int debugMessage = 0;
	private static int debugMessageArg = 0;
	/**
	 * Toggled by cheat 10. While set, the replay advances only on frames where the action key set
	 * stepAdvance in state 5.
	 */
	public static boolean stepShot = false;
	private static boolean stepAdvance = false;
	private static boolean showMemory = false;
	/**
	 * Bits 0..3 switch on the FPS, frame time and angle overlays in paint, and bit 0x10 the memory
	 * line. Cheat 13 reuses the whole value as a track number kept in 1..23.
	 */
	private static int debugFlags = 0;
	/**
	 * Result of isBallClear for the cue ball after clampCuePosition moves it.
	 */
	private static boolean cueClear;
	/**
	 * Shot power. The meter keeps it in 16..1500, and applyPowerBonus raises it before a strike.
	 * presetPower is the aim-assist target level, in the same range.
	 */
	public static int power;
	public static int presetPower;
	/**
	 * Milliseconds that drive the oscillating meter in state 3. They count up or down according to
	 * powerDirection.
	 */
	private static int powerTimer = 0;
	private static int powerDirection = 1;
	/**
	 * Spin offsets. updateGameInput keeps them inside a circle of radius 768, and they are cleared
	 * after each strike. cueElevation toggles between 0 and 6.
	 */
	private static int spinX;
	private static int spinY;
	private static int cueElevation;
	/**
	 * Ball the aiming guide's cue ball hits first, or -1 when the guide hits no ball or more than
	 * one.
	 */
	public static int aimHitBall = 0;
	/**
	 * Target nomination. In eight-ball it is a group code from nominateTarget (17 and 18 the
	 * groups, 19 open table, 20 the black, each 4 higher in mode 123). In nine-ball it holds the
	 * lowest ball minus one. -1 shows nothing.
	 */
	public static int nominatedTarget = -1;
	/**
	 * Bit set of keys currently down, cleared by keyReleased. keysLatched gets the same bits on a
	 * press but is cleared by each updateKeys, so a press and release inside one frame still
	 * counts once.
	 */
	public static int keysHeld;
	public static int keysLatched;
	/**
	 * Key code waiting for MenuScreens.onKey or MenuSystem.onKey. MAX_VALUE means none on the
	 * menu-screen path, while runFrame's MenuSystem path treats -1 as none.
	 */
	private static int menuKey = Integer.MAX_VALUE;
	/**
	 * Players with an index below this are human. The rest are played by AiPlayer.
	 */
	public static int humanPlayers;
	/**
	 * Face number for each player. 31 is the local profile; other values index playerStats and the
	 * face images.
	 */
	public static int[] playerFaces = new int[2];
	private static Image[] faceImages = null;
	/**
	 * Soft key presses recorded by keyPressed and consumed by whichever reader sees them first.
	 */
	private static boolean rightSoftPressed;
	private static boolean leftSoftPressed;
	/**
	 * Set by the left soft key during play. runGameFrame then opens the pause menu 20.
	 */
	private static boolean pauseRequested = false;
	/**
	 * Length of the current match in frames. recordFrameWin decides the match winner against it.
	 */
	public static int framesInMatch;
	private static boolean imagesLoaded = false;
	/**
	 * Copied from EventQueue.getGameType on each game frame. The values 0 to 3 select
	 * handleLeagueGame, handleQuickGame, handleChallengeGame and handleSurvivalGame.
	 */
	public static int gameType;
	/**
	 * Rule set. The values 122, 123 and 124 select judgeNineBall, judgeUsEightBall and
	 * judgeUkEightBall, and the matching rack in setupBallLayout.
	 */
	public static int gameMode;
	public static int challengeIndex;
	/**
	 * Count of consecutive 0x400 pots in challenge and survival play. scorePot multiplies bonuses
	 * by comboCount + 1, and a passed turn resets it.
	 */
	private static int comboCount;
	/**
	 * Shots taken by each player. judgeShot adds one per judged shot.
	 */
	private static int[] visitCounts = new int[2];
	/**
	 * Bit i set means ball i is a legal target. Bits 0x20000000 and 0x40000000 record the group:
	 * both set (1610612736) is an open table, and one alone is the low group (balls 1..7) or the
	 * high group (9..15). Bit 0x100, ball 8, is added once the group is cleared.
	 */
	public static int targetMask;
	/**
	 * One-shot relief in judgeUkEightBall: no cushion minimum and no wrong-first-hit foul. It
	 * clears itself after one judgement.
	 */
	private static boolean freeShot = false;
	/**
	 * Frames won by each player in the current match.
	 */
	public static int[] frameScores = new int[2];
	/**
	 * Animated score displays: scoreCounters and potCounters hold one counter per player, and
	 * challengeScore serves challenge and survival play.
	 */
	public static Counter[] scoreCounters;
	private static Counter[] potCounters;
	private static Counter challengeScore;
	public static int turnCounter;
	/**
	 * Pocket centres, inward direction vectors and aim points. buildCushions overwrites all six
	 * pocketTargets from tableDims.
	 */
	public static Position[] pocketPositions;
	public static Position[] pocketDirections;
	public static Position[] pocketTargets;
	/**
	 * Where the next shooter's cue ball may go. 2 means it stays where it lies, 0 limits placement
	 * to y at most -11173, and 1 allows the whole table (see clampCuePosition).
	 */
	public static int cueZone = 0;
	/**
	 * Wrapped line count of the front message, capped at 7, and its top edge on screen.
	 */
	public static int messageLines = 0;
	private static int messageTop = 0;
	private static int popupTopHeight = 2;
	/**
	 * True while the front queued message is on screen.
	 */
	public static boolean messageShowing;
	/**
	 * Lets updateMessages close a hint message (type 9) once no key lock remains.
	 */
	private static boolean messageAutoClose = false;
	/**
	 * Message queue of at most five entries, held in parallel arrays. Index 0 is the message on
	 * screen and messageCount the number queued. Each entry may carry an event and a lock state,
	 * and that lock is held while the entry is at the front.
	 */
	private static String[] messageTexts = new String[5];
	public static int messageCount = 0;
	private static boolean[] messageFramed = new boolean[5];
	private static boolean[] messageExtra = new boolean[5];
	public static int[] messageTimeouts = new int[5];
	private static int[] messageEventStates = new int[5];
	private static QueueEntry[] messageEvents = new QueueEntry[5];
	private static int[] messagePlayers = new int[5];
	public static int[] messageTypes = new int[5];
	/**
	 * Set when a message comes to the front and cleared once no key is down. This keeps the key
	 * that raised a message from also closing it.
	 */
	private static boolean messageKeyLock = false;
	/**
	 * Bonus points found during simulation, stored as [points, label text id, unused], with the
	 * pot event in pendingPointEvents. releasePendingPoints turns each record into floating text
	 * when the replay clock reaches its event time.
	 */
	public static int[][] pendingPoints = new int[10][3];
	/**
	 * On-screen point labels, stored as [points, label text id or -1, age in ms].
	 * updateFloatingPoints removes each one at 1500 ms.
	 */
	public static int[][] floatingPoints = new int[10][3];
	public static QueueEntry[] pendingPointEvents;
	public static Position[] floatingPointPositions;
	public static int[] floatingPointWidths = new int[10];
	public static int pendingPointCount = 0;
	public static int floatingPointCount = 0;
	/**
	 * True from a key press until the next release. updatePreview abandons its simulation while it
	 * is set.
	 */
	private static boolean keyDown;
	private static boolean inputLocked = false;
	/**
	 * True while the pause menu or the menu screens own the game. runGameFrame stops after
	 * updateGame while it is set.
	 */
	public static boolean gamePaused;
	/**
	 * Ball picked by nextTargetBall, by state 9 and by the cheat 2 editor.
	 */
	public static int selectedBall = 1;
	/**
	 * Shared millisecond timers. Index 0 must be zero for the left soft key to pause, 3 is idle
	 * time since the last key, 5 the age of the front message, 7 the league table animation, 8 the
	 * menu unfold amount 0..500, and 10 the countdown's second accumulator.
	 */
	public static int[] timers = new int[11];
	/**
	 * Next index loadNextImage will load.
	 */
	private static int imageLoadIndex = 0;
	private static Image[] hudImages;
	private static int[] hudImageWidths;
	private static int[] hudImageHeights;
	/**
	 * HUD images, loaded one per call by loadNextImage. Index 12 is skipped and stays null.
	 */
	private static final String[] hudImagePaths = { "/helpercueangle.png", // 0
			"/powerbar.png", // 1
			"/helperspot.png", // 2
			"/whiteballmoveicon.png", // 3
			"/nowhiteicon.png", // 4
			"/powerbarinside.png", // 5
			"/popuptop.png", // 6
			"/popupmiddle.png", // 7
			"/popupbottom.png", // 8
			"/ballssmall.png", // 9
			"/nominatebar.png", // 10
			"/nominateselector.png", // 11
			"/slowmo.png", // 12
			"/frame.png", // 13
			"/targetpower.png", // 14
			"/ballssmall9ball.png", // 15
			"/frameback.png", // 16
	};
	/**
	 * Stats flag and page number, read by updateSoftKeys to choose the soft key labels.
	 */
	private static boolean statsShowing = false;
	private static int oddLineHeight = 0;
	/**
	 * The countdown is drawn and ticked only while countdownActive is set.
	 */
	public static boolean countdownActive = false;
	private static Counter countdown;
	private static int statsPage = 0;
	/**
	 * Top-level mode: 0 menu screens, 1 play, 2 makes runFrame return 0, 13 reopens the system
	 * menu, 14 returns to prevMode, 15 start, 17 wait for auto resume. setMode refuses every
	 * change once prevMode is 2.
	 */
	private static int prevMode;
	public static int mode = 15;
	/**
	 * Menu to reopen after the pause menu closes. openPauseMenu saves the menu it interrupts, and
	 * closeMenu reopens it.
	 */
	private static int resumeMenu = -1;
	/**
	 * Id of the pop-up menu in use. openMenu and updateMenu switch on it.
	 */
	private static int menuId = -1;
	// 0 while a menu is open
	private static int menuState = 1;
	/**
	 * In menus 29 and 30, true while the right soft key has hidden the choices. Select is ignored
	 * until they are shown again.
	 */
	private static boolean menuToggle = false;
	/**
	 * Set while the pop-up unfolds or folds. menuOpening gives the direction and timers[8] the
	 * progress.
	 */
	private static boolean menuAnimating = false;
	/**
	 * Whether the pop-up draws its frame images. It is false only for the intro menu 24.
	 */
	private static boolean menuFramed = false;
	private static boolean menuOpening = false;
	/**
	 * What to do when the fold-up finishes: bit 2 opens nextMenu, 4 opens the loading menu and
	 * 0x20 shows a server wait.
	 */
	private static int nextMenu = -1;
	private static int menuCloseAction = 0;
	/**
	 * Event entry locked with menuEventState while the menu is open and unlocked once the menu has
	 * folded away. The event therefore holds its phase until the player answers.
	 */
	private static QueueEntry menuEvent;
	private static int menuEventState = 0;
	/**
	 * Key value seen on the last frame, so updateMenu acts on a key only once per press.
	 */
	private static int lastMenuKey = 0;
	private static int menuSelection = 0;
	private static int menuItemCount = 0;
	private static int menuItemsHeight = 0;
	private static int menuLines = 0;
	private static int menuTop = 0;
	private static int menuWidth = 0;
	/**
	 * Text ids of the current choices. openMenu replaces the array with a new one each time.
	 */
	private static int[] menuItems = new int[8];
	private static int menuTitle;
	/**
	 * State of the league table menu 28: the page shown, the page being slid to, the current and
	 * target scroll offset, and the slide and scroll timing.
	 */
	private static int tablePage = 0;
	private static int nextTablePage = 0;
	private static int tableScroll = 0;
	private static int tableScrollTarget = 0;
	private static int tableColWidth = 0;
	private static int tableRows = 0;
	private static int tablePageWidth = 0;
	private static int tableScrollTime = 0;
	private static boolean tablePaging = false;
	private static boolean tableScrolling = false;
	/**
	 * Text shown by message type 4.
	 */
	private static String errorMessage = null;
	/**
	 * Lets the player skip a computer's replay or the challenge countdown. It is cleared when a
	 * human turn begins.
	 */
	public static boolean skipRequested;
	/**
	 * Row and column of each of the 15 rack slots. Rows 0..4 hold 1 to 5 balls.
	 */
	private static final int[] rackRows = { 0, 1, 1, 2, 2, 2, 3, 3, 3, 3, 4,
			4, 4, 4, 4 };
	private static final int[] rackCols = { 0, 0, 1, 0, 1, 2, 0, 1, 2, 3, 0,
			1, 2, 3, 4 };
	// visual layout of balls in the rack
	private static final int[] eightBallOrder = { 1, 9, 2, 3, 8, 10, 11, 4,
			12, 5, 6, 13, 14, 7, 15 };
	/**
	 * Ball number placed in each rack slot for nine-ball. Only numbers below 10 are used.
	 */
	private static final int[] nineBallOrder = { 1, 2, 3, 4, 9, 5, 10, 6, 7,
			11, 12, 13, 8, 14, 15 };
	public static final int[] ballColours = new int[] { 16777215, 16763904,
			4210943, 16719904, 10027212, 16737792, 39219, 10027059, 4210752,
			16763904 };
	/**
	 * Fixed table points set in initGame. [0] and [1] give the cue respot line used by
	 * respotBall(0), and [6] and [7] the cue ball spot used by setupCueOnly.
	 */
	public static int[] tablePoints;
	/**
	 * Set by sizeChanged. In mode 15, runFrame opens the system menu while it is set and
	 * WCP2008.startCode is non-zero.
	 */
	private static boolean layoutChanged = true;
	/**
	 * Three skill values for each computer face 0..30, read through getPlayerStat. Stat 0 feeds
	 * AiPlayer planning, stat 1 the preview spread and stat 2 the power bonus.
	 */
	public static final byte[][] playerStats = new byte[][] { { 95, 95, 90 },
			{ 90, 88, 90 }, { 91, 88, 87 }, { 89, 80, 87 }, { 85, 80, 87 },
			{ 80, 70, 97 }, { 65, 95, 80 }, { 80, 80, 80 }, { 60, 90, 80 },
			{ 75, 75, 70 }, { 74, 81, 60 }, { 70, 80, 60 }, { 80, 80, 40 },
			{ 70, 70, 70 }, { 80, 60, 61 }, { 55, 80, 75 }, { 60, 80, 55 },
			{ 65, 78, 60 }, { 60, 82, 49 }, { 65, 70, 60 }, { 48, 57, 75 },
			{ 45, 65, 50 }, { 57, 50, 47 }, { 50, 60, 50 }, { 50, 55, 48 },
			{ 50, 50, 50 }, { 25, 80, 54 }, { 68, 25, 42 }, { 40, 45, 55 },
			{ 41, 46, 40 }, { 40, 60, 30 }, { 75, 20, 10 } };
	/**
	 * Inputs to updateSkills. aimDeflection is the dot product from the aiming guide, and
	 * shotStrength is the last power above 1000, else 0.
	 */
	public static int aimDeflection = 0;
	public static int shotStrength = 0;
	// point value of each bonus type
	private static final int[] bonusPoints = new int[] { 100, 100, 100, 150,
			150, 500 };
	/**
	 * Pots scored since the turn began. Reaching 3 and 6 unlocks achievements 4 and 5.
	 */
	private static int potStreak = 0;
	private static int quarterHeight = 0;
	/**
	 * Pixel heights of the power bar fill and of the preset marker, scaled from power over 1500.
	 */
	private static int powerBarHeight = 0;
	private static int presetBarHeight = 0;
	public static int arrowSize = 0;
	/**
	 * Wobble for drawArrow. Each runFrame steps pulseStep through 1, 1, 0, -1, -1, 0 and adds it
	 * to pulseOffset, which therefore moves between 0 and 2.
	 */
	private static int pulseStep = 0;
	private static int pulseOffset = 0;
	private static int pulseDir = 1;
	/**
	 * Cushion outline built by buildCushions and passed, together with pocketTargets, to
	 * Ball.setCushions.
	 */
	public static Position[] cushionPoints;
	public static Position[] cushionNormals;
	/**
	 * Nine table tuning values read by buildCushions. [0] also bounds the random cue respot in
	 * respotBall, [5] and [6] place the corner pocket targets, and [7] places the middle ones.
	 */
	public static int[] tableDims;
	/**
	 * Which tableDims entry cheat 5 edits.
	 */
	private static int tuningIndex = 0;
	/**
	 * Pixel offset of the faces and title in intro menu 24. It shrinks to 0 as they slide in.
	 */
	private static int introSlide = 0;
	public static boolean visible = false;
	private static boolean resumeMusic = false;
	/**
	 * Achievements earned but not yet announced. showAchievements shows and records each one.
	 */
	private static boolean[] pendingAchievements = new boolean[14];
	/**
	 * Off-screen image that everything is drawn into. It is set to null on a size change so paint
	 * creates a new one.
	 */
	public Image backBuffer;
	public Graphics appGraphics;

	/**
	 * Empty, so commands do nothing here.
	 */
	public final void commandAction(Command c, Displayable d) {
	}

	/**
	 * Stores the MIDlet reference in the static wcp and measures the screen.
	 */
	public PoolCanvas(boolean fullScreen, WCP2008 wcp2008) {
		super(fullScreen);
		wcp = wcp2008;
		initLayout();
	}

	/**
	 * Going off screen suspends the canvas. Sound stops and is released, the game is flagged
	 * paused and, during play, the pause menu opens. paint then shows only the resume prompt until
	 * keyReleased sees key 5.
	 */
	public final void hideNotify() {
		BaseCanvas.suspended = true;
		visible = false;
		SoundPlayer.stopAll();
		SoundPlayer.releaseAll();
		WCP2008.paused = true;
		openPauseMenu();
	}

	/**
	 * Ignored while suspended, so the first notification after hideNotify does nothing.
	 * keyReleased clears the flag and calls this again. Audio only resumes when no system menu is
	 * open.
	 */
	public final void showNotify() {
		if (BaseCanvas.suspended) {
			return;
		}
		if (mode == 1) {
			updateSoftKeys();
		}
		if (WCP2008.autoResume) {
			WCP2008.paused = false;
		}
		visible = true;
		if (!MenuSystem.isOpen()) {
			WCP2008.audioResume = true;
		}
	}

	/**
	 * Screen metrics and arrow size. For example, a screen 240 wide gives arrowSize 240 / 35 + 1 =
	 * 7.
	 */
	private final void initLayout() {
		screenWidth = getWidth();
		screenHeight = getHeight();
		halfWidth = screenWidth >> 1;
		halfHeight = screenHeight >> 1;
		quarterHeight = screenHeight / 4;
		arrowSize = screenWidth / 35 + 1;
		TextRenderer.setScreenSize(screenWidth, screenHeight);
	}

	/**
	 * Any index outside 0..10, such as -1, clears all eleven timers.
	 */
	public static final void clearTimer(int index) {
		if (index >= 0 && index < 11) {
			timers[index] = 0;
			return;
		}
		for (int i = 0; i < 11; i++) {
			timers[i] = 0;
		}
	}

	public final void attachMenu() {
		MenuSystem.attach(this);
	}

	/**
	 * Sets up the renderer, key arrays, counters and the fixed tablePoints. Any exception is
	 * swallowed, so a failure part way leaves later fields unset.
	 */
	public final void initGame() {
		try {
			initLayout();
			TextRenderer.setScreenSize(screenWidth, screenHeight);
			TextRenderer.setSoftKeys(-1, -1);
			lastFrameTime = prevFrameTime = System.currentTimeMillis();
			playerFaces = new int[2];
			oddLineHeight = TextRenderer.lineHeight;
			// An even line height becomes odd; 12 becomes 13.
			if ((oddLineHeight & 1) == 0) {
				oddLineHeight++;
			}
			TextRenderer.stringWidth("0");
			TextRenderer.stringWidth("(");
			TextRenderer.stringWidth("0");
			initCounters();
			Position.initPool();
			keyHold = new short[20];
			keyHit = new short[20];
			keyPrev = new short[20];
			keysHeld = 0;
			tablePoints = new int[14];
			// Entries [4] and [5] mirror [2] and [3] in x. [0] is half of [2], here -1856, on the
			// same y.
			tablePoints[2] = -3712;
			tablePoints[3] = -12594;
			tablePoints[4] = -tablePoints[2];
			tablePoints[5] = tablePoints[3];
			tablePoints[6] = 0;
			tablePoints[7] = tablePoints[3];
			tablePoints[8] = 0;
			tablePoints[9] = 0;
			tablePoints[10] = 0;
			tablePoints[11] = 10323;
			tablePoints[12] = 0;
			tablePoints[13] = 17205;
			tablePoints[0] = tablePoints[2] >> 1;
			tablePoints[1] = tablePoints[3];
		} catch (Throwable e) {
		}
	}

	/**
	 * Loads the sound set for its context. All release paths call SoundPlayer.releaseAll.
	 */
	public static final void initMenuSounds() {
		SoundPlayer.init();
		SoundPlayer.loadMenuSounds();
	}

	public static final void initGameSounds() {
		SoundPlayer.init();
		SoundPlayer.loadGameSounds();
	}

	public static final void releaseSounds() {
		SoundPlayer.releaseAll();
	}

	public static final void releaseGameSounds() {
		SoundPlayer.releaseAll();
	}

	/**
	 * Creates the four per-player counters, challengeScore and the countdown. resetGame and the
	 * draw code expect these to exist.
	 */
	private static final void initCounters() {
		scoreCounters = new Counter[2];
		potCounters = new Counter[2];
		scoreCounters[0] = new Counter(5, true);
		potCounters[0] = new Counter(5, true);
		scoreCounters[1] = new Counter(5, true);
		potCounters[1] = new Counter(5, true);
		challengeScore = new Counter(5, true);
		countdown = new Counter(3, true);
	}

	/**
	 * Starts a new game's state. The three ball arrays are created once and reused. ballsB aliases
	 * ballsA except at slot 0, which holds the cueBall used only by the aiming guide.
	 */
	public static final void resetGame() {
		prevFrameTime = 0L;
		lastFrameTime = 0L;
		EventQueue.initialize();
		if (ballsA == null || ballsC == null) {
			ballsA = new Ball[17];
			ballsC = new Ball[17];
			ballsB = new Ball[17];
			for (int i = 16; i >= 0; i--) {
				ballsA[i] = new Ball(0);
				ballsC[i] = new Ball(0);
				// ballsB[0] is filled after the loop with the separate cueBall.
				if (i > 0) {
					ballsB[i] = ballsA[i];
				}
			}
			cueBall = new Ball(0);
			cueBall.setRadius(850);
			ballsB[0] = cueBall;
			for (int i = 16; i >= 0; i--) {
				ballsA[i].track.clear();
				ballsC[i].track.clear();
			}
			cueBall.track.clear();
			cueBall.aimOnly = true;
		}
		TableView.setBalls(ballsA);
		clearSoundQueue();
		if (tableDims == null) {
			tableDims = new int[9];
		}
		// Table tuning values. Cheat mode 5 changes them in steps of 16 and calls buildCushions
		// again.
		tableDims[0] = 10125;
		tableDims[1] = 20647;
		tableDims[2] = 2976;
		tableDims[3] = 1392;
		tableDims[4] = 1808;
		tableDims[5] = 11376;
		tableDims[6] = 21881;
		tableDims[7] = 12240;
		tableDims[8] = 1984;
		// Order matters here: the pocket arrays must exist and tableDims must be filled before
		// buildCushions replaces pocket targets and builds the cushions from them.
		initPockets();
		initCushions();
		TableView.init();
		Counter.loadFont();
		scoreCounters[0].reset();
		scoreCounters[1].reset();
		clearTimer(-1);
		System.gc();
		messageCount = 0;
		// Starts in state 11 with the default power of 750 and no nomination.
		setGameState(11);
		power = 750;
		presetPower = power;
		nominatedTarget = -1;
	}

	// copy current ball positions in to the shot simulation set
	private static void copyBallsToShot() {
		// Copies position, velocity and state, and clears motion on both sets, so the shot starts
		// from exactly what is shown.
		for (int i = ballCount - 1; i >= 0; i--) {
			ballsC[i].pos.copy(ballsA[i].pos);
			ballsC[i].vel.copy(ballsA[i].vel);
			ballsC[i].state = ballsA[i].state;
			ballsC[i].resetMotion();
			ballsA[i].resetMotion();
			ballsC[i].setRadius(850);
		}
	}

	/**
	 * Sets lastHit to -1 on each live ball after a shot.
	 */
	private static void clearBallHits() {
		for (int i = ballCount - 1; i >= 0; i--) {
			ballsA[i].lastHit = -1;
		}
	}

	public static final void startGame() {
		setMode(1);
	}

	/**
	 * Restores a saved league game, then enters play mode.
	 */
	public static final void resumeSavedGame() {
		loadSavedGame();
		setMode(1);
	}

	/**
	 * The outline array is allocated once; buildCushions fills it again on every call.
	 */
	private static void initCushions() {
		if (cushionPoints == null) {
			cushionPoints = new Position[25];
		}
		buildCushions();
	}

	/**
	 * Six pockets, at the corners and at the middle of the long sides, all at z -850. Each
	 * direction vector points into the table with a length of about 256: 256 on one axis for the
	 * middle pockets, 181 per axis for the corners, since 181 × √2 ≈ 256. Targets start as copies
	 * of the centres.
	 */
	private static final void initPockets() {
		pocketPositions = new Position[6];
		pocketDirections = new Position[6];
		pocketTargets = new Position[6];
		pocketPositions[0] = new Position(-10125, -20647, -850);
		pocketDirections[0] = new Position(181, 181, 0);
		pocketTargets[0] = new Position();
		pocketTargets[0].copy(pocketPositions[0]);
		pocketPositions[1] = new Position(-10125, 0, -850);
		pocketDirections[1] = new Position(256, 0, 0);
		pocketTargets[1] = new Position();
		pocketTargets[1].copy(pocketPositions[1]);
		pocketPositions[2] = new Position(-10125, 20647, -850);
		pocketDirections[2] = new Position(181, -181, 0);
		pocketTargets[2] = new Position();
		pocketTargets[2].copy(pocketPositions[2]);
		pocketPositions[3] = new Position(10125, -20647, -850);
		pocketDirections[3] = new Position(-181, 181, 0);
		pocketTargets[3] = new Position();
		pocketTargets[3].copy(pocketPositions[3]);
		pocketPositions[4] = new Position(10125, 0, -850);
		pocketDirections[4] = new Position(-256, 0, 0);
		pocketTargets[4] = new Position();
		pocketTargets[4].copy(pocketPositions[4]);
		pocketPositions[5] = new Position(10125, 20647, -850);
		pocketDirections[5] = new Position(-181, -181, 0);
		pocketTargets[5] = new Position();
		pocketTargets[5].copy(pocketPositions[5]);
	}

	// cushion outline points and pocket targets
	private static final void buildCushions() {
		// Builds points 0..5 from tableDims, mirrors them in y for 6..11, negates both coordinates
		// for 12..23, and closes the loop with 24 equal to 0, so the outline is symmetric about
		// the table centre. With the defaults, point 0 is (10125 - 1392, 20647) = (8733, 20647).
		System.gc();
		cushionPoints[0] = new Position(tableDims[0] - tableDims[3], tableDims[1], 0);
		cushionPoints[1] = new Position(cushionPoints[0].x + tableDims[2], cushionPoints[0].y + tableDims[2], 0);
		cushionPoints[2] = new Position(tableDims[0] + tableDims[2], cushionPoints[0].y - tableDims[3] + tableDims[2], 0);
		cushionPoints[3] = new Position(tableDims[0], cushionPoints[0].y - tableDims[3], 0);
		cushionPoints[4] = new Position(cushionPoints[3].x, tableDims[4], 0);
		cushionPoints[5] = new Position(cushionPoints[4].x + tableDims[2], cushionPoints[4].y - 850, 0);
		cushionPoints[6] = new Position(cushionPoints[5].x, -cushionPoints[5].y, 0);
		cushionPoints[7] = new Position(cushionPoints[4].x, -cushionPoints[4].y, 0);
		cushionPoints[8] = new Position(cushionPoints[7].x, -cushionPoints[3].y, 0);
		cushionPoints[9] = new Position(cushionPoints[2].x, -cushionPoints[2].y, 0);
		cushionPoints[10] = new Position(cushionPoints[1].x, -cushionPoints[1].y, 0);
		cushionPoints[11] = new Position(cushionPoints[0].x, -cushionPoints[0].y, 0);
		cushionPoints[12] = new Position(-cushionPoints[0].x, -cushionPoints[0].y, 0);
		cushionPoints[13] = new Position(-cushionPoints[1].x, -cushionPoints[1].y, 0);
		cushionPoints[14] = new Position(-cushionPoints[2].x, -cushionPoints[2].y, 0);
		cushionPoints[15] = new Position(-cushionPoints[3].x, -cushionPoints[3].y, 0);
		cushionPoints[16] = new Position(-cushionPoints[4].x, -cushionPoints[4].y, 0);
		cushionPoints[17] = new Position(-cushionPoints[5].x, -cushionPoints[5].y, 0);
		cushionPoints[18] = new Position(-cushionPoints[6].x, -cushionPoints[6].y, 0);
		cushionPoints[19] = new Position(-cushionPoints[7].x, -cushionPoints[7].y, 0);
		cushionPoints[20] = new Position(-cushionPoints[8].x, -cushionPoints[8].y, 0);
		cushionPoints[21] = new Position(-cushionPoints[9].x, -cushionPoints[9].y, 0);
		cushionPoints[22] = new Position(-cushionPoints[10].x, -cushionPoints[10].y, 0);
		cushionPoints[23] = new Position(-cushionPoints[11].x, -cushionPoints[11].y, 0);
		cushionPoints[24] = new Position(cushionPoints[0].x, cushionPoints[0].y, 0);
		// These targets replace the pocket-centre copies made in initPockets.
		pocketTargets[0] = new Position(-tableDims[5], -tableDims[6], -850);
		pocketTargets[2] = new Position(-tableDims[5], tableDims[6], -850);
		pocketTargets[3] = new Position(tableDims[5], -tableDims[6], -850);
		pocketTargets[5] = new Position(tableDims[5], tableDims[6], -850);
		pocketTargets[1] = new Position(-tableDims[7], 0, -850);
		pocketTargets[4] = new Position(tableDims[7], 0, -850);
		// Ball receives the outline and the targets together, so any change to tableDims needs
		// another call here, which is what cheat 5 does.
		Ball.setCushions(cushionPoints, cushionNormals, pocketTargets);
		System.gc();
	}

	/**
	 * Loads both players' face pictures and takes faceHeight from player 0's. An IOException stops
	 * the loop and is ignored, leaving any later face null.
	 */
	private static final void loadFaceImages() {
		System.gc();
		try {
			faceImages = null;
			faceImages = new Image[2];
			for (int i = 0; i < 2; i++) {
				System.gc();
				faceImages[i] = Image.createImage(getFaceImagePath(playerFaces[i]));
				System.gc();
			}
			MenuScreens.faceHeight = faceImages[0].getHeight();
		} catch (IOException e) {
		}
	}

	/**
	 * Loads one HUD image per call so loading can be spread over frames, skipping index 12. A
	 * failed load leaves the index unchanged, so the next call tries the same image again. On
	 * reaching 17 the index steps back to 16 and the method returns true; later calls reload image
	 * 16 and return true again.
	 */
	public static final boolean loadNextImage() {
		if (hudImages == null) {
			hudImages = new Image[17];
			hudImageWidths = new int[17];
			hudImageHeights = new int[17];
		}
		try {
			System.gc();
			if (imageLoadIndex != 12) {
				hudImages[imageLoadIndex] = Image.createImage(hudImagePaths[imageLoadIndex]);
				hudImageWidths[imageLoadIndex] = hudImages[imageLoadIndex].getWidth();
				hudImageHeights[imageLoadIndex] = hudImages[imageLoadIndex].getHeight();
				System.gc();
			}
			imageLoadIndex++;
		} catch (Throwable e1) {
		}
		if (imageLoadIndex == 17) {
			imageLoadIndex--;
			return true;
		}
		return false;
	}

	/**
	 * Follows a screen size change. The back buffer is dropped so paint makes a new one, and
	 * layoutChanged is raised for mode 15.
	 */
	public final void sizeChanged(int width, int height) {
		try {
			screenWidth = width;
			screenHeight = height;
			halfWidth = screenWidth >> 1;
			halfHeight = screenHeight >> 1;
			MenuScreens.width = width;
			MenuScreens.height = height;
			// paint makes the back buffer again at the new size
			backBuffer = null;
			layoutChanged = true;
			quarterHeight = screenHeight / 5;
			TextRenderer.setScreenSize(width, height);
		} catch (Exception e) {
		}
	}

	/**
	 * During play, with no network request running and the loading menu 22 not open, opens pause
	 * menu 20 without the unfold animation. Any other open menu except 20 and 21 is remembered in
	 * resumeMenu so that closing the pause menu returns to it. Key state is cleared in every case.
	 */
	private static void openPauseMenu() {
		if (mode == 1 && WCP2008.netRequest == -1 && (menuState != 0 || menuId != 22)) {
			if (menuState == 0 && menuId != 20 && menuId != 21) {
				resumeMenu = menuId;
			}
			openMenu(20, false, menuEvent, menuEventState);
		}
		menuToggle = false;
		clearKeyState();
	}

	public static final boolean checkMidlet() {
		return WCP2008.isRunning(wcp);
	}

	/**
	 * Trains the three profile skills after a human league shot. Strength trains by shotStrength ×
	 * 30 >> 8 (1500 gives 175), aim by (256 - aimDeflection) × 50 >> 8 (0 at a deflection of 256,
	 * 50 at 0), and the third skill always by 20. A skill that does not improve but already stands
	 * at 100 unlocks achievement 11, 12 or 13.
	 */
	private static final boolean updateSkills() {
		boolean improved = false;
		int[] args = new int[1];
		if (SaveData.trainSkill(2, shotStrength * 30 >> 8)) {
			args[0] = 120;
			showMessage(TextRenderer.formatNumbers(249, args), 0, 0, 3000, true, 8192, EventQueue.currentEvent(), false);
			improved = true;
		} else if (getPlayerStat(31, 2) == 100) {
			unlockAchievement(11);
		}
		if (SaveData.trainSkill(0, (256 - aimDeflection) * 50 >> 8)) {
			args[0] = 118;
			showMessage(TextRenderer.formatNumbers(249, args), 0, 0, 3000, true, 8192, EventQueue.currentEvent(), false);
			improved = true;
		} else if (getPlayerStat(31, 0) == 100) {
			unlockAchievement(12);
		}
		if (SaveData.trainSkill(1, 20)) {
			args[0] = 119;
			showMessage(TextRenderer.formatNumbers(249, args), 0, 0, 3000, true, 8192, EventQueue.currentEvent(), false);
			improved = true;
		} else if (getPlayerStat(31, 1) == 100) {
			unlockAchievement(13);
		}
		return improved;
	}

	/**
	 * During play in quick games (type 1) every player counts as 50. Otherwise face 31 reads the
	 * profile skills and other faces read playerStats.
	 */
	public static final int getPlayerStat(int face, int stat) {
		int value;
		if (mode == 1 && EventQueue.getGameType() == 1) {
			value = 50;
		} else if (face == 31) {
			value = SaveData.skills[stat];
		} else {
			value = playerStats[face][stat];
		}
		return value;
	}

	/**
	 * The profile name (face 31) loses its last four characters and gains "..." when it is wider
	 * than three fifths of the screen. It is shortened once only, so a very long name can still be
	 * wide.
	 */
	public static final String getPlayerName(int face) {
		if (face == 31) {
			String userName;
			// shorten to fit on one row
			if (TextRenderer.stringWidth(Profile.displayName) > screenWidth * 3 / 5) {
				userName = new StringBuffer().append(Profile.displayName.substring(0, Profile.displayName.length() - 4)).append("...").toString();
			} else {
				userName = new String(Profile.displayName);
			}
			return userName;
		}
		// Computer names sit at even text ids 54..114. Example: face 5 uses 53 + 10 + 1 = 64.
		return TextRenderer.getText(53 + face * 2 + 1);
	}

	/**
	 * Builds the resource path from the face number; face 5 gives "/face5.png".
	 */
	public static final String getFaceImagePath(int face) {
		if (face == 31) {
			return "/face31.png";
		}
		return new StringBuffer().append("/face").append(face).append(".png").toString();
	}

	/**
	 * Clears per-shot state before a shot or preview simulation: the replay clock, the step count,
	 * the pot streak, the sound and point queues, EventQueue's shot records and CollisionSolver.
	 */
	private static void resetTurnState() {
		TableView.simTime = 0;
		simSteps = 0;
		potStreak = 0;
		clearSoundQueue();
		EventQueue.reset();
		resetPointQueues();
		CollisionSolver.reset();
	}

	/**
	 * Reads the challenge index and mode, racks, then lets ChallengeData place the balls and set
	 * ballCount. Mode 122 adds ball 1 to the targets; other modes get their mask from
	 * updateTargetMask. Challenges below 6 show their brief from text 282 + index, and later ones
	 * show help 6 and the mode text 166 + (gameMode - 122). A time limit other than -1 enters
	 * state 2, which starts a 10 second countdown.
	 */
	private static final void loadChallenge(QueueEntry event) {
		challengeIndex = EventQueue.getChallengeIndex();
		gameMode = ChallengeData.modes[challengeIndex];
		setupBallLayout();
		ballCount = ChallengeData.setupBalls(ballsA, challengeIndex);
		if (gameMode == 122) {
			targetMask |= 2;
		} else {
			updateTargetMask(65534);
		}
		cueZone = 2;
		challengeScore.reset();
		loadFaceImages();
		if (EventQueue.getChallengeIndex() < 6) {
			showMessage(12, -1, -1, true, EventQueue.getChallengeIndex(), 8192, event, false);
		} else {
			showHelp(6, event, 8192, false);
			showMessage(TextRenderer.formatNumbers(187, new int[] { 166 + (gameMode - 122) }), 12, 0, -1, true, 8192, event, false);
		}
		if (ChallengeData.timeLimits[EventQueue.getChallengeIndex()] != -1) {
			setGameState(2);
			return;
		}
		countdownActive = false;
	}

	/**
	 * Prepares a frame. It resets the score counters, power and aim, racks for the current mode,
	 * and gives AiPlayer the pocket geometry and the ball radius of 850.
	 */
	private static final void resetTable() {
		skipRequested = false;
		turnCounter = 0;
		cueZone = 0;
		power = 750;
		aimAngle = 0;
		scoreCounters[0].reset();
		scoreCounters[1].reset();
		setGameState(11);
		setupBallLayout();
		AiPlayer.init(ballCount, 6, pocketPositions, pocketDirections, ballsA, 850);
	}

	private static final void resetMatchScores() {
		loadFaceImages();
		potCounters[0].reset();
		potCounters[1].reset();
		frameScores[1] = 0;
		frameScores[0] = 0;
	}

	/**
	 * Runs after the turn's messages. A league game is saved first. A human with ball in hand
	 * (cueZone not 2) goes to placement state 6; everyone else goes to aiming state 0, where a
	 * computer shoots at once.
	 */
	private static final void endTurn() {
		if (EventQueue.getGameType() == 0) {
			SaveData.save(ballsA, EventQueue.getTurnPlayer(), scoreCounters, potCounters, cueZone, EventQueue.getTurn(), targetMask, gameMode);
		}
		if (cueZone != 2) {
			if (EventQueue.getTurnPlayer() < humanPlayers) {
				setGameState(6);
			} else {
				setGameState(0);
			}
		} else {
			setGameState(0);
		}
		if (EventQueue.getTurnPlayer() < humanPlayers) {
			skipRequested = false;
		}
	}

	/**
	 * Adds the frame to its winner and decides the match once the trailing player cannot catch up
	 * in the frames left. With framesInMatch 5 at 3-1, one frame remains and 1 + 1 < 3, so player
	 * 0 wins; at 2-1 with two left, nobody has won yet. League games store the score after every
	 * frame.
	 */
	private static final void recordFrameWin() {
		frameScores[EventQueue.getFrameWinner()]++;
		int remaining = framesInMatch - (frameScores[0] + frameScores[1]);
		int winner = -1;
		if (frameScores[0] + remaining < frameScores[1]) {
			winner = 1;
		}
		if (frameScores[1] + remaining < frameScores[0]) {
			winner = 0;
		}
		if (winner != -1) {
			EventQueue.setMatchWinner(winner);
		}
		if (gameType == 0) {
			League.setResult(League.round(), 0, new MatchResult((byte) playerFaces[0], (byte) playerFaces[1], (byte) frameScores[0], (byte) frameScores[1]));
			if (winner != -1) {
				finishMatch();
			}
		}
	}

	private static final void finishMatch() {
		finishMatchNow();
	}

	/**
	 * Non-league games finish the current top entry; league games end the round.
	 */
	private static final void finishMatchNow() {
		if (EventQueue.getGameType() != 0) {
			EventQueue.peekCurrent().finish();
			return;
		}
		League.finishRound();
	}

	/**
	 * Rebuilds a league game from SaveData. The event queue is rebuilt first so EventQueue answers
	 * isBreakTurn correctly below.
	 */
	private static final void loadSavedGame() {
		gameMode = SaveData.mode;
		EventQueue.setCurrent(EventQueue.createLeagueGame(gameMode));
		setupBallLayout();
		scoreCounters[0].setValue(SaveData.scores[0]);
		scoreCounters[1].setValue(SaveData.scores[1]);
		potCounters[0].setValue(SaveData.pots[0]);
		potCounters[1].setValue(SaveData.pots[1]);
		MatchResult result = League.getResult(League.round(), 0);
		framesInMatch = League.frames[League.round()];
		frameScores[0] = result.scores[0];
		frameScores[1] = result.scores[1];
		playerFaces[0] = result.players[0];
		playerFaces[1] = result.players[1];
		EventQueue.peekCurrent().nextPhase();
		EventQueue.peekCurrent().setNext(EventQueue.createMatch(result.players[0], result.players[1], League.frames[League.round()]));
		// The save flags decide how deep the queue is rebuilt. With 0x8000000 set, only the match
		// exists. With 0x40000 set, a frame is added. Otherwise a frame and a turn carrying the
		// saved flags are added.
		if ((SaveData.eventFlags & 0x8000000) == 0) {
			if ((SaveData.eventFlags & 0x40000) != 0) {
				EventQueue.getMatch().nextPhase();
				EventQueue.getMatch().setNext(EventQueue.createFrame(SaveData.player));
			} else {
				EventQueue.getMatch().nextPhase();
				EventQueue.getMatch().setNext(EventQueue.createFrame(SaveData.player));
				EventQueue.getFrame().nextPhase();
				EventQueue.getFrame().setNext(EventQueue.createTurn(SaveData.player));
				EventQueue.getTurn().flags = SaveData.eventFlags;
			}
		}
		cueZone = SaveData.cueZone;
		targetMask = SaveData.targetMask;
		// On the break only the other player's visit count is zeroed; otherwise both players count
		// one visit.
		if (EventQueue.isBreak()) {
			visitCounts[SaveData.player ^ 1] = 0;
		} else {
			visitCounts[SaveData.player] = 1;
			visitCounts[SaveData.player ^ 1] = 1;
		}
		AiPlayer.init(ballCount, 6, pocketPositions, pocketDirections, ballsA, 850);
		// Potted balls go off the table at z 4250 with state bits 6. The others return to their
		// saved spots on the cloth at z -850.
		for (int i = 0; i < 17; i++) {
			int x;
			int y;
			int z;
			if (SaveData.potted[i]) {
				x = 0;
				y = 0;
				z = 4250;
				ballsA[i].state |= 6;
			} else {
				x = SaveData.ballX[i];
				y = SaveData.ballY[i];
				z = -850;
			}
			ballsA[i].setPosition(x, y, z);
		}
		loadFaceImages();
		// Negative saved frame scores reset both scores to 0.
		if (frameScores[0] < 0 || frameScores[1] < 0) {
			frameScores[1] = 0;
			frameScores[0] = 0;
		}
	}

	/**
	 * Leaves only the cue ball, on the tablePoints spot. Every other slot is parked off the table
	 * at z 4250 with state bits 6, in both ballsA and ballsC. Used for the lag and before a match
	 * starts.
	 */
	private static final void setupCueOnly() {
		ballCount = 1;
		ballsA[0].setVelocity(0, 0, 0);
		ballsA[0].setSpin(0, 0);
		ballsA[0].setRadius(850);
		ballsA[0].setColour(0);
		ballsA[0].state = 0;
		ballsA[0].setPosition(tablePoints[6], tablePoints[7], -850);
		for (int i = 1; i < 17; i++) {
			ballsA[i].pos.z = 4250;
			ballsA[i].state |= 6;
			ballsC[i].pos.z = 4250;
			ballsC[i].state |= 6;
		}
		cueZone = 2;
		AiPlayer.init(ballCount, 6, pocketPositions, pocketDirections, ballsA, 850);
		aimAngle = 0;
	}

	/**
	 * Racks the balls for the mode in data slot 2 of the current event. Modes other than 122, 123
	 * and 124 only reset the cue ball.
	 */
	private static void setupBallLayout() {
		gameMode = EventQueue.peekCurrent().getSlot(2);
		// The cue ball is respotted through respotBall in modes 122..124.
		respotIfNeeded(0);
		ballsA[0].setVelocity(0, 0, 0);
		ballsA[0].setSpin(0, 0);
		ballsA[0].setRadius(850);
		ballsA[0].setColour(0);
		ballsA[0].state = 0;
		if (gameMode != 124 && gameMode != 123) {
			if (gameMode == 122) {
				for (int slot = 1; slot < 16; slot++) {
					int ball;
					if ((ball = nineBallOrder[slot - 1]) < 10) {
						// Rack position from slot row r and column c: x = 1758c - 879r centres
						// each row, and y = base + r × 850 × 2 × 222 / 256, about 1474 per row.
						// Slot index 4 (row 2, column 1) gives x = 0 and y = 10323 + 2948 = 13271.
						// Screens 128 pixels tall or less use base 6882.
						ballsA[ball].setPosition(1758 * rackCols[slot - 1] - 879 * rackRows[slot - 1],
								(screenHeight <= 128 ? 6882 : 10323) + rackRows[slot - 1] * 850 * 2 * 222 / 256, -850);
						ballsA[ball].setVelocity(0, 0, 0);
						ballsA[ball].setRadius(850);
						ballsA[ball].setColour(ball);
						ballsA[ball].state = 0;
						// Ball 9 joins group 1 with colour 1; balls 1..8 join group 2.
						if (ball == 9) {
							ballsA[ball].setGroup(1);
							ballsA[ball].setColour(ball - 8);
						} else {
							ballsA[ball].setGroup(2);
						}
					} else {
						// Balls 10..15 are parked off the table in nine-ball.
						ballsA[ball].setPosition(0, 0, 4250);
						ballsA[ball].state |= 6;
						ballsA[ball].setGroup(0);
					}
				}
				// Nine-ball starts with ball 1 as the only target and ten live slots.
				targetMask = 2;
				nominatedTarget = 1;
				ballCount = 10;
			}
		} else {
			// Mode 124 uses plain colours 3 and 1, gives the 8 colour 8 and leaves all groups at
			// 0. Mode 123 colours each ball by its number, with 1..8 in group 2 and 9..15 in group
			// 1 using colour ball - 8.
			for (int slot = 1; slot < 16; slot++) {
				int ball = eightBallOrder[slot - 1];
				ballsA[ball].setPosition(1758 * rackCols[slot - 1] - 879 * rackRows[slot - 1],
						(screenHeight <= 128 ? 6882 : 10323) + rackRows[slot - 1] * 850 * 2 * 222 / 256, -850);
				ballsA[ball].setVelocity(0, 0, 0);
				ballsA[ball].setRadius(850);
				ballsA[ball].setGroup(0);
				if (ball == 8) {
					if (gameMode == 124) {
						ballsA[ball].setColour(8);
					} else {
						ballsA[ball].setColour(ball);
						ballsA[ball].setGroup(2);
					}
				} else if (ball < 8) {
					if (gameMode == 124) {
						ballsA[ball].setColour(3);
					} else {
						ballsA[ball].setColour(ball);
						ballsA[ball].setGroup(2);
					}
				} else if (gameMode == 124) {
					ballsA[ball].setColour(1);
				} else {
					ballsA[ball].setColour(ball - 8);
					ballsA[ball].setGroup(1);
				}
				ballsA[ball].state = 0;
			}
			// Open table: every ball except the 8, with both group bits set.
			targetMask = 1610678014;
			ballCount = 16;
		}
		visitCounts[0] = 0;
		visitCounts[1] = 0;
	}

	/**
	 * Does nothing unless imagesLoaded is set.
	 */
	private static void releaseImages() {
		if (!imagesLoaded) {
			return;
		}
		for (int i = 16; i >= 0; i--) {
			if (hudImages[i] != null) {
				hudImages[i] = null;
			}
		}
		if (faceImages != null) {
			System.gc();
			faceImages = null;
			System.gc();
		}
		SoundPlayer.releaseAll();
		System.gc();
		imagesLoaded = false;
	}

	/**
	 * Chooses the two soft key labels (text ids, -1 for none) from whatever is on screen: the menu
	 * screens, an open pop-up, the front message, the stats page, or the play state. The message
	 * and stats branches return before the final HUD invalidation.
	 */
	private static final void updateSoftKeys() {
		if (mode == 0) {
			MenuScreens.refreshSoftKeys();
			return;
		}
		if (menuState == 0) {
			if (menuAnimating) {
				TextRenderer.setSoftKeys(-1, -1);
			} else {
				switch (menuId) {
				case 20:
				case 21:
				case 25:
					TextRenderer.setSoftKeys(11, -1);
					break;
				case 22:
				case 23:
					TextRenderer.setSoftKeys(-1, -1);
					break;
				case 24:
					TextRenderer.setSoftKeys(21, -1);
					break;
				case 28:
					TextRenderer.setSoftKeys(21, -1);
					break;
				case 29:
				case 30:
				case 34:
				case 35:
					TextRenderer.setSoftKeys(11, -1);
					break;
				case 33:
					TextRenderer.setSoftKeys(11, -1);
					break;
				default:
					break;
				}
			}
		} else {
			if (messageShowing) {
				switch (messageTypes[0]) {
				case 24:
					TextRenderer.setSoftKeys(-1, 15);
					return;
				case 28:
					TextRenderer.setSoftKeys(-1, -1);
					return;
				default:
					TextRenderer.setSoftKeys(21, -1);
					return;
				}
			}
			if (statsShowing) {
				switch (statsPage) {
				case 0:
					TextRenderer.setSoftKeys(21, -15);
					return;
				case 1:
					TextRenderer.setSoftKeys(21, 30);
					return;
				case 2:
					TextRenderer.setSoftKeys(21, -9);
					break;
				default:
					break;
				}
				return;
			}
			switch (gameState) {
			case 0:
				// A computer's turn offers no ball-in-hand key. A human with cueZone not 2 gets
				// label 9, which updateGameInput checks before entering placement.
				if (EventQueue.getTurnPlayer() >= humanPlayers) {
					TextRenderer.setSoftKeys(12, -1);
					break;
				}
				if (cueZone != 2) {
					TextRenderer.setSoftKeys(12, 9);
					break;
				}
				TextRenderer.setSoftKeys(12, -1);
				break;
			case 1:
			case 3:
			case 7:
			case 9:
				TextRenderer.setSoftKeys(12, 9);
				break;
			case 2:
				TextRenderer.setSoftKeys(12, 44);
				break;
			case 4:
			case 5:
				if (EventQueue.getTurnPlayer() >= humanPlayers && !skipRequested) {
					TextRenderer.setSoftKeys(12, 44);
					break;
				}
				TextRenderer.setSoftKeys(12, -1);
				break;
			case 6:
				TextRenderer.setSoftKeys(12, -1);
				break;
			default:
				TextRenderer.setSoftKeys(12, -1);
				break;
			}
		}
		TableView.hudValid = false;
		TableView.hudEnabled = false;
	}

	/**
	 * Changes the play state and runs its entry actions. Entering 8 remembers the old state, and
	 * leaving 8 jumps straight back to it without running any entry actions.
	 */
	private static void setGameState(int state) {
		if (gameState == state) {
			return;
		}
		prevGameState = gameState;
		gameState = state;
		clearKeyState();
		if (gameState == 8) {
			savedGameState = prevGameState;
		}
		if (prevGameState == 8) {
			gameState = savedGameState;
			return;
		}
		if (gameState == 0) {
			previewReady = false;
			previewDirty = true;
		} else if (gameState == 2) {
			countdownActive = true;
			timers[10] = 0;
			countdown.setValue(10);
			countdown.setFlash(0, 0);
		} else if (gameState != 4) {
			// Entering 5 strikes ballsA[0] (through AiPlayer for a computer) with the inputs
			// takeShot gave ballsC[0], and locks the turn entry with 8192. Spin and elevation
			// reset after the strike. Entering 4 does nothing extra.
			if (gameState == 5) {
				if (EventQueue.getTurnPlayer() >= humanPlayers) {
					AiPlayer.strike(ballsA[0]);
				} else {
					ballsA[0].strike(applyPowerBonus(power), aimAngle, spinX, spinY, cueElevation);
				}
				EventQueue.getTurn().lock(8192);
				shotTick = 0;
				TableView.simTime = 0;
				// Only power above 1000 counts as strength for updateSkills. The strike sound
				// variant is 0 below 500, 1 below 1000 and 2 from 1000 up.
				if (power > 1000) {
					shotStrength = power;
				} else {
					shotStrength = 0;
				}
				spinX = 0;
				spinY = 0;
				cueElevation = 0;
				if (power >= 500) {
					if (power < 1000) {
						playTrack(9, 1);
					} else {
						playTrack(9, 2);
					}
				} else {
					playTrack(9, 0);
				}
			} else if (gameState == 7) {
				showHelp(2, null, -1, false);
				presetPower = 750;
				power = presetPower;
				// The bar height scales the inner image by power / 1500; an 80-pixel image at
				// power 750 gives 40.
				powerBarHeight = hudImages[5].getHeight() * power / 1500;
			} else if (gameState == 3) {
				showHelp(3, null, -1, false);
				power = 0;
				powerTimer = 0;
				powerDirection = 1;
				powerBarHeight = hudImages[5].getHeight() * power / 1500;
			} else if (gameState == 1) {
				showHelp(7, null, -1, false);
			}
		}
		updateSoftKeys();
	}

	/**
	 * Switches the top-level mode, and refuses every change once the previous mode is 2. Mode 13
	 * frees images and menu resources. Mode 1 trims messages and clears the pause state, but opens
	 * the system menu instead when a quit is pending, leaving mode unchanged. Mode 0 trims
	 * messages and marks the game paused.
	 */
	public static final void setMode(int newMode) {
		if (mode == newMode) {
			return;
		}
		if (prevMode == 2) {
			return;
		}
		clearKeyState();
		if (newMode == 13) {
			releaseImages();
			MenuScreens.release();
			System.gc();
		}
		if (newMode == 1) {
			trimMessages();
			gamePaused = false;
			menuState = 1;
			if (WCP2008.quitRequested) {
				WCP2008.quitRequested = false;
				MenuSystem.open(1073872912);
				return;
			}
			TextRenderer.setSoftKeys(-1, -1);
			stopMusic();
		} else if (newMode == 0) {
			menuKey = Integer.MAX_VALUE;
			trimMessages();
			menuState = 1;
			gamePaused = true;
			if (prevMode == 1) {
				playMusic();
			}
			System.gc();
		} else if (newMode == 14) {
			gamePaused = false;
		}
		prevMode = mode;
		mode = newMode;
	}

	/**
	 * Plays only with sound on and the MIDlet not paused. Player errors are ignored.
	 */
	public static final void playMusic() {
		try {
			if (Settings.soundOn && !WCP2008.paused) {
				SoundPlayer.playMusic();
			}
		} catch (Throwable e) {
		}
	}

	public static final void stopMusic() {
		SoundPlayer.stopAll();
	}

	public static final void playTrack(int track, int variant) {
		if (!Settings.soundOn) {
			return;
		}
		SoundPlayer.play(track, variant);
	}

	/**
	 * Returns 18 and stops the MIDlet loop when a quit is pending. Otherwise it runs one game
	 * update and, unless paused, advances TableView and honours a pending pause request.
	 */
	private static int runGameFrame() {
		if (WCP2008.quitRequested) {
			WCP2008.running = false;
			return 18;
		}
		gameType = EventQueue.getGameType();
		updateGame();
		if (gamePaused) {
			return 1;
		}
		TableView.update();
		if (cheatMode != -1 && cheatMode != 10) {
			if (gameState != 8 && cheatMode != 6) {
				setGameState(8);
			}
			return 1;
		}
		if (pauseRequested) {
			openMenu(20, true, null, -1);
		}
		return 1;
	}

	/**
	 * One frame of the main loop. It returns 1 to continue, 0 in mode 2, and 17 when the menu
	 * screens switch to mode 17.
	 */
	public final int runFrame() {
		prevFrameTime = lastFrameTime;
		lastFrameTime = System.currentTimeMillis();
		frameDelta = (int) (lastFrameTime - prevFrameTime);
		// A 2 second stall counts as 1000 ms, and two calls in the same millisecond count as 1.
		if (frameDelta > 1000) {
			frameDelta = 1000;
		} else if (frameDelta <= 0) {
			frameDelta = 1;
		}
		pulseStep += pulseDir;
		if (pulseStep > 1 || pulseStep < -1) {
			pulseStep = pulseDir;
			pulseDir *= -1;
		}
		pulseOffset += pulseStep;
		// An open system menu takes the whole frame: it gets the pending key and its own update
		// and repaint.
		if (MenuSystem.isOpen()) {
			if (menuKey != -1) {
				MenuSystem.onKey(menuKey);
				menuKey = -1;
				if (!MenuSystem.isOpen()) {
					return 1;
				}
			}
			MenuSystem.update();
			repaint();
			serviceRepaints();
			return 1;
		}
		if (WCP2008.audioResume) {
			if (!SoundPlayer.isPlaying()) {
				SoundPlayer.resume();
			}
			WCP2008.audioResume = false;
		}
		if (pendingKey != Integer.MAX_VALUE) {
			handleCheatKey(pendingKey);
		}
		try {
			switch (mode) {
			case 0:
				if (MenuScreens.screen == 6) {
					MenuScreens.height = getHeight();
				}
				// A message (a menu's question) takes the keys while it shows.
				if (messageShowing) {
					updateKeys();
					updateMessages();
					menuKey = Integer.MAX_VALUE;
				} else if (menuKey != Integer.MAX_VALUE) {
					MenuScreens.onKey(menuKey);
					menuKey = Integer.MAX_VALUE;
				}
				if (resumeMusic) {
					playMusic();
					resumeMusic = false;
				}
				MenuScreens.update();
				if (mode == 17) {
					return 17;
				}
				break;
			case 1:
				runGameFrame();
				break;
			case 2:
				return 0;
			case 13:
				if (isShown()) {
					MenuSystem.open(1073872912);
					return 1;
				}
				break;
			case 14:
				setMode(prevMode);
				return 1;
			case 15:
				if (layoutChanged && WCP2008.startCode != 0) {
					MenuSystem.open(1073872912);
				}
				break;
			case 17:
				if (WCP2008.autoResume) {
					MenuSystem.open(1073872912);
				}
				return 1;
			default:
				break;
			}
			repaint();
			serviceRepaints();
			frameMillis = (int) (System.currentTimeMillis() - lastFrameTime);
			int delay;
			// Aims for 50 ms per frame with at least 5 ms of sleep. Work taking 20 ms sleeps 30;
			// work taking 48 or 80 ms sleeps 5.
			if ((delay = 50 - frameMillis) < 5 || delay > 1000) {
				delay = 5;
			}
			if (delay > 0) {
				try {
					Thread.sleep(delay);
				} catch (Exception e) {
				}
			}
			if (frameMillis <= 0) {
				frameMillis = 1;
			}
			// Frame rate from the measured delta; a delta of 49 ms gives 1000 / 50 = 20.
			fps = 1000 / (frameDelta + 1);
			if (fps <= 0) {
				fps = 1;
			}
		} catch (Throwable t) {
		}
		return 1;
	}

	/**
	 * Opens the loading menu 22. Its returnTo depends on the game type and online status.
	 */
	private static final void showLoadingMenu(int state) {
		// menuState takes the caller's value. With 0, openMenu treats a menu as already open and
		// reaches menu 22 through the fold animation.
		menuId = 23;
		menuState = state;
		MenuScreens.returnTo = 0;
		// returnTo tells MenuScreens where to go after loading. State 19 returns to 17. State 8
		// picks 32 or 12 for challenges by index, 25 for survival, and 38 when online without a
		// soft bar. Other states leave 0.
		switch (menuState) {
		case 5:
			break;
		case 8:
			if (gameType == 2) {
				if (EventQueue.getChallengeIndex() < 5) {
					MenuScreens.returnTo = 32;
				} else {
					MenuScreens.returnTo = 12;
				}
			} else if (gameType == 3) {
				MenuScreens.returnTo = 25;
			}
			if (!WCP2008.hasSoftBar && Profile.isOnline()) {
				MenuScreens.returnTo = 38;
			}
			break;
		case 19:
			MenuScreens.returnTo = 17;
			break;
		default:
			MenuScreens.returnTo = 0;
			break;
		}
		openMenu(22, true, null, -1);
	}

	/**
	 * Opens pop-up menu where and locks event with msg_index until the menu closes. If a menu is
	 * already open it switches instead. With immediate the menu unfolds from timers[8] = 0;
	 * otherwise it appears fully open at 500.
	 */
	private static final void openMenu(int where, boolean immediate, QueueEntry event, int msg_index) {
		menuEvent = event;
		menuEventState = msg_index;
		if (menuEvent != null) {
			menuEvent.lock(menuEventState);
		}
		if (menuState == 0) {
			switchMenu(where, immediate);
			return;
		}
		if (immediate) {
			menuAnimating = true;
			menuOpening = true;
			clearTimer(8);
		} else {
			menuAnimating = false;
			timers[8] = 500;
		}
		menuState = 0;
		pauseRequested = false;
		int extraLines = 0;
		int objectCount = 0;
		int headerSize = -1;
		boolean hasUserKeys = true;
		int[] events = new int[8];
		menuId = where;
		menuWidth = hudImages[7].getWidth();
		clearKeyState();
		// Each case sets the title text, the choice text ids and the extra lines for drawn
		// content. Toggle choices show the text for their current setting.
		switch (menuId) {
		case 20:
			headerSize = 191;
			events[objectCount++] = 21;
			events[objectCount++] = 117;
			if (gameType == 2 || gameType == 3) {
				events[objectCount++] = 5;
			}
			if (Settings.soundOn) {
				events[objectCount++] = 18;
			} else {
				events[objectCount++] = 19;
			}
			if (Settings.aimAssist) {
				events[objectCount++] = 128;
			} else {
				events[objectCount++] = 129;
			}
			events[objectCount++] = 189;
			gamePaused = true;
			break;
		case 21:
			headerSize = 47;
			events[objectCount++] = 6;
			events[objectCount++] = 7;
			break;
		case 22:
			headerSize = 49;
			break;
		case 24:
			hasUserKeys = false;
			loadFaceImages();
			introSlide = screenWidth;
			extraLines = (MenuScreens.faceHeight << 1) / hudImages[7].getHeight() + 3;
			break;
		case 25: {
			events[objectCount++] = 6;
			events[objectCount++] = 7;
			int lines = TextRenderer.countLines(48, TextRenderer.wrapWidth);
			lines++;
			extraLines = lines + TextRenderer.countStringLines(TextRenderer.formatNumbers(353, new int[] { WCP2008.operator }), TextRenderer.wrapWidth);
			break;
		}
		case 28: {
			tablePage = nextTablePage = League.round() - 1;
			nextTablePage++;
			tablePaging = true;
			tableScrolling = false;
			clearTimer(7);
			tableScrollTarget = 0;
			tableScrollTime = 0;
			tableScroll = 0;
			tablePageWidth = menuWidth;
			tableColWidth = tablePageWidth * 4 / 5;
			int header = TextRenderer.headerLines(tableColWidth);
			// Each league row takes three text lines. On a 20-line screen with a 2-line header, 20
			// - 2 - 2 = 16 free lines give 5 rows.
			int available = screenHeight / TextRenderer.lineHeight - header - 2;
			tableRows = available / 3;
			extraLines = header + tableRows * 3;
			break;
		}
		case 29:
			headerSize = 233;
			events[objectCount++] = 21;
			events[objectCount++] = 210;
			break;
		case 30:
			headerSize = 233;
			events[objectCount++] = 21;
			events[objectCount++] = 232;
			break;
		case 33:
			headerSize = 230;
			events[objectCount++] = 21;
			events[objectCount++] = 229;
			break;
		case 34:
			headerSize = 231;
			if (cueZone == 2) {
				events[objectCount++] = 21;
			}
			events[objectCount++] = 229;
			events[objectCount++] = 212;
			break;
		case 35:
			headerSize = 231;
			events[objectCount++] = 21;
			events[objectCount++] = 212;
			events[objectCount++] = 232;
			break;
		case 36:
			headerSize = 220;
			events[objectCount++] = 6;
			events[objectCount++] = 7;
			break;
		case 37:
			headerSize = 210;
			events[objectCount++] = 6;
			events[objectCount++] = 7;
			break;
		case 38:
			headerSize = 227;
			events[objectCount++] = 6;
			events[objectCount++] = 7;
			break;
		default:
			break;
		}
		// get heights to show anim
		int mainINT = titleHeight(headerSize);
		int bodyHeight = extraLines + mainINT;
		int itemsSize = itemsHeight(events, objectCount);
		int infoHEIGHT = bodyHeight + itemsSize;
		// If the title, extra lines and choices together exceed the screen's line count minus 3,
		// the title is dropped. With 17 lines available and no extra lines, 4 title lines plus 14
		// choice lines make 18, so the menu uses 14 lines and no title.
		if (screenHeight / TextRenderer.lineHeight - 3 < infoHEIGHT && headerSize != -1) {
			infoHEIGHT -= mainINT;
			headerSize = -1;
		}
		menuTitle = headerSize;
		menuLines = infoHEIGHT;
		menuItems = events;
		menuItemCount = objectCount;
		menuItemsHeight = itemsSize;
		menuSelection = 0;
		menuFramed = hasUserKeys;
		// Centres the menu body. Ten 16-pixel rows on a 320-pixel screen start at 160 - 80 = 80.
		menuTop = halfHeight - (menuLines * hudImages[7].getHeight() >> 1);
		updateSoftKeys();
	}

	/**
	 * Runs one frame of the open pop-up. It reads one key per press, applies the choice for
	 * menuId, wraps the selection and steps the fold animation. When the menu is fully folded it
	 * unlocks the event and runs menuCloseAction.
	 */
	private static final int updateMenu() {
		if (!menuAnimating) {
			int new_key_value = 0;
			// Key priority: right soft (-7), then left soft or fire (32), down (4), up (2), left
			// (8), right (16).
			if (rightSoftPressed) {
				new_key_value = -7;
				rightSoftPressed = false;
			} else if (!leftSoftPressed && (keysHeld & 0x20) == 0 && (keysHeld & 0x8000) == 0) {
				if ((keysHeld & 4) == 0 && (keysHeld & 0x1000) == 0) {
					if ((keysHeld & 2) == 0 && (keysHeld & 0x800) == 0) {
						if ((keysHeld & 8) == 0 && (keysHeld & 0x2000) == 0) {
							if ((keysHeld & 0x10) != 0 || (keysHeld & 0x4000) != 0) {
								new_key_value = 16;
							}
						} else {
							new_key_value = 8;
						}
					} else {
						new_key_value = 2;
					}
				} else {
					new_key_value = 4;
				}
			} else {
				new_key_value = 32;
				leftSoftPressed = false;
			}
			// only react to a key once per press
			if (new_key_value != lastMenuKey) {
				if (new_key_value == 4) {
					menuSelection++;
				} else if (new_key_value == 2) {
					menuSelection--;
				}
				lastMenuKey = new_key_value;
			} else {
				lastMenuKey = new_key_value;
				new_key_value = 0;
			}
			switch (menuId) {
			case 20:
				if (new_key_value == 32) {
					// Sound and aim-assist choices toggle in place by swapping the item text. The
					// aim-assist text may wrap differently, so the menu height is recomputed.
					switch (menuItems[menuSelection]) {
					case 5:
						if (!hasMessage(12, -1)) {
							if (gameType == 2) {
								if (EventQueue.getChallengeIndex() < 6) {
									showMessage(12, -1, -1, true, EventQueue.getChallengeIndex(), 32768, EventQueue.currentEvent(), true);
								} else {
									showMessage(TextRenderer.formatNumbers(187, new int[] { 166 + (gameMode - 122) }), 12, 0, -1, true, 32768,
											EventQueue.currentEvent(), true);
								}
							} else {
								showHelp(8, EventQueue.currentEvent(), 32768, true);
							}
						}
						closeMenu(true, 0);
						break;
					case 18:
						Settings.soundOn = !Settings.soundOn;
						menuItems[menuSelection] = 19;
						break;
					case 19:
						Settings.soundOn = !Settings.soundOn;
						menuItems[menuSelection] = 18;
						playTrack(1, 0);
						break;
					case 21:
						closeMenu(true, 0);
						return 1;
					case 117:
						if (!hasMessage(11, -1)) {
							showMessage(11, -1, -1, true, 0, -1, null, true);
						}
						closeMenu(true, 0);
						break;
					case 128:
						Settings.aimAssist = !Settings.aimAssist;
						menuItems[menuSelection] = 129;
						menuLines = titleHeight(menuTitle);
						menuItemsHeight = itemsHeight(menuItems, menuItemCount);
						menuLines += menuItemsHeight;
						break;
					case 129:
						Settings.aimAssist = !Settings.aimAssist;
						menuItems[menuSelection] = 128;
						menuLines = titleHeight(menuTitle);
						menuItemsHeight = itemsHeight(menuItems, menuItemCount);
						menuLines += menuItemsHeight;
						break;
					case 189:
						switchMenu(21, true);
						return 1;
					default:
						break;
					}
				}
				break;
			case 21:
				if (new_key_value == 32) {
					if (menuItems[menuSelection] == 6) {
						showLoadingMenu(-1);
						return 1;
					}
					switchMenu(20, true);
					return 1;
				}
				break;
			case 22:
				// The loading menu does its work in one frame. It opens the system menu, saves
				// storage and leaves menuId at 20 while menuState stays 0.
				if (!MenuSystem.isOpen()) {
					MenuSystem.open(1073872912);
					trimMessages();
				}
				Storage.save();
				System.gc();
				menuId = 20;
				return 0;
			case 24:
				if (introSlide > 0) {
					// Slides the faces in by 20 × frameDelta / 50 + 1 pixels a frame, which is 21
					// at 50 ms.
					introSlide -= 20 * frameDelta / 50 + 1;
				}
				if (introSlide < 0) {
					introSlide = 0;
				}
				if (new_key_value == 32) {
					closeMenu(true, 0);
				}
				break;
			case 25:
				if (new_key_value == 32) {
					if (menuItems[menuSelection] != 6) {
						Profile.save();
						closeMenu(true, 0);
						break;
					}
					closeMenu(true, 32);
				}
				break;
			case 28:
				// A scroll ends once timers[7] reaches the accumulated scroll time. A page slide
				// always takes 750 ms.
				if (tableScrolling || tablePaging) {
					timers[7] += frameDelta;
					if (tableScrolling && timers[7] >= tableScrollTime) {
						clearTimer(7);
						tableScroll = tableScrollTarget;
						tableScrolling = false;
						tableScrollTime = 0;
					}
					if (tablePaging && timers[7] >= 750) {
						clearTimer(7);
						tablePage = nextTablePage;
						tableScrollTarget = 0;
						tableScroll = 0;
						tablePaging = false;
					}
				}
				switch (new_key_value) {
				case 2:
					if (!tablePaging && tableScrollTarget < 0) {
						// Each step scrolls three lines. A step in the same direction as the
						// running scroll adds 500 ms, and a step the other way takes 500 off.
						tableScrollTarget += 3 * TextRenderer.lineHeight;
						tableScrolling = true;
						if (tableScrollTarget > tableScroll) {
							tableScrollTime += 500;
						} else {
							tableScrollTime -= 500;
						}
					}
					break;
				case 4:
					// Scrolling down stops once the page's last rows are in view; the limit is
					// (matches - tableRows) × 3 lines.
					if (!tablePaging && tableScrollTarget > -(League.matches[tablePage] - tableRows) * 3 * TextRenderer.lineHeight) {
						tableScrollTarget -= 3 * TextRenderer.lineHeight;
						if (tableScrollTarget < tableScroll) {
							tableScrollTime += 500;
						} else {
							tableScrollTime -= 500;
						}
						tableScrolling = true;
					}
					break;
				case 8:
					if (tablePage > 0 && !tableScrolling && !tablePaging) {
						nextTablePage = tablePage - 1;
						tablePaging = true;
					}
					break;
				case 16:
					if (tablePage < League.round() && !tableScrolling && !tablePaging) {
						nextTablePage = tablePage + 1;
						tablePaging = true;
					}
					break;
				case 32:
					closeMenu(true, 0);
					break;
				default:
					break;
				}
				break;
			case 29:
				switch (new_key_value) {
				// In menus 29 and 30 the right soft key hides and restores the choices. Select
				// only acts while they are shown.
				case -7:
					if (menuToggle) {
						menuToggle = false;
						TextRenderer.setSoftKeys(11, -1);
						break;
					}
					menuToggle = true;
					TextRenderer.setSoftKeys(-1, 9);
					break;
				case 32:
					if (!menuToggle) {
						switch (menuItems[menuSelection]) {
						case 210:
							EventQueue.getTurn().setSlot(0, EventQueue.getTurn().getSlot(0) ^ 1);
							break;
						default:
							break;
						}
						closeMenu(true, 0);
					}
					break;
				default:
					break;
				}
				break;
			case 30:
				switch (new_key_value) {
				case -7:
					if (menuToggle) {
						startMenuOpen(true);
						TextRenderer.setSoftKeys(11, -1);
						break;
					}
					startMenuClose(true);
					TextRenderer.setSoftKeys(-1, 9);
					break;
				case 32:
					if (!menuToggle) {
						switch (menuItems[menuSelection]) {
						case 232:
							EventQueue.getTurn().setSlot(0, EventQueue.getTurn().getSlot(0) ^ 1);
							break;
						default:
							break;
						}
						closeMenu(true, 0);
					}
					break;
				default:
					break;
				}
				break;
			// Choice 21 leaves the cue ball where it lies (cueZone 2); choice 229 gives placement
			// limited as for cueZone 0.
			case 33:
				if (new_key_value == 32) {
					switch (menuItems[menuSelection]) {
					case 21:
						cueZone = 2;
						break;
					case 229:
						cueZone = 0;
						break;
					default:
						break;
					}
					closeMenu(true, 0);
				}
				break;
			case 34:
				if (new_key_value == 32) {
					switch (menuItems[menuSelection]) {
					// Choice 212 starts a new frame broken by the current player.
					case 212:
						EventQueue.getMatch().setNext(EventQueue.createFrame(EventQueue.getTurnPlayer()));
						break;
					case 229:
						cueZone = 0;
						break;
					default:
						break;
					}
					closeMenu(true, 0);
				}
				break;
			case 35:
				if (new_key_value == 32) {
					switch (menuItems[menuSelection]) {
					case 212:
						EventQueue.getMatch().setNext(EventQueue.createFrame(EventQueue.getTurnPlayer()));
						break;
					case 232:
						EventQueue.getMatch().setNext(EventQueue.createFrame(EventQueue.getTurnPlayer() ^ 1));
						break;
					default:
						break;
					}
					closeMenu(true, 0);
				}
				break;
			case 36:
				if (new_key_value == 32) {
					switch (menuItems[menuSelection]) {
					case 6:
						EventQueue.getTurn().flags = EventQueue.getTurn().flags | 0x1000;
						break;
					default:
						break;
					}
					cueZone = 2;
					closeMenu(true, 0);
				}
				break;
			case 37:
				if (new_key_value == 32) {
					switch (menuItems[menuSelection]) {
					case 7:
						EventQueue.getTurn().setSlot(0, EventQueue.getTurn().getSlot(0) ^ 1);
						break;
					default:
						break;
					}
					closeMenu(true, 0);
				}
				break;
			case 38:
				if (new_key_value == 32) {
					switch (menuItems[menuSelection]) {
					case 6:
						EventQueue.getMatch().setNext(EventQueue.createFrame(EventQueue.getTurnPlayer()));
						break;
					case 7:
						cueZone = 2;
						break;
					default:
						break;
					}
					closeMenu(true, 0);
				}
				break;
			default:
				break;
			}
			if (menuSelection < 0) {
				menuSelection = menuItemCount - 1;
			} else if (menuSelection >= menuItemCount) {
				menuSelection = 0;
			}
		}
		// Unfolding counts timers[8] up to 500. Folding counts it down to 0, then returns to play,
		// unlocks the event and runs the queued close action.
		if (menuAnimating) {
			if (menuOpening) {
				timers[8] += frameDelta;
				if (timers[8] > 500) {
					menuAnimating = false;
					timers[8] = 500;
				}
				updateSoftKeys();
			} else {
				timers[8] -= frameDelta;
				if (timers[8] < 0) {
					menuAnimating = false;
					timers[8] = 0;
					menuState = 1;
					gamePaused = false;
					if (menuEvent != null) {
						menuEvent.unlock(menuEventState);
					}
					if ((menuCloseAction & 2) != 0) {
						openMenu(nextMenu, true, menuEvent, menuEventState);
					} else if ((menuCloseAction & 4) != 0) {
						showLoadingMenu(0);
					}
					if ((menuCloseAction & 0x20) != 0) {
						showServerWait(1);
					}
					menuCloseAction = 0;
					updateSoftKeys();
				}
			}
		}
		TableView.hudValid = false;
		return 1;
	}

	/**
	 * With immediate, the current menu folds and the finished fold opens where (close action 2).
	 * Otherwise the new menu replaces the old one at once, fully open.
	 */
	private static final void switchMenu(int where, boolean immediate) {
		if (immediate) {
			menuAnimating = true;
			menuOpening = false;
			nextMenu = where;
			menuCloseAction = 2;
			return;
		}
		menuState = 1;
		openMenu(where, false, menuEvent, menuEventState);
	}

	/**
	 * Starts a fold with no follow-up action. Without immediate, only timers[8] is set to 0.
	 */
	private static final void startMenuClose(boolean immediate) {
		if (immediate) {
			menuAnimating = true;
			menuOpening = false;
			menuCloseAction = 0;
			return;
		}
		timers[8] = 0;
	}

	private static final void startMenuOpen(boolean immediate) {
		if (immediate) {
			menuAnimating = true;
			menuOpening = true;
			menuCloseAction = 0;
			return;
		}
		timers[8] = 500;
	}

	/**
	 * A menu saved by openPauseMenu takes priority and is reopened instead of closing.
	 */
	private static final void closeMenu(boolean immediate, int closeAction) {
		if (resumeMenu != -1) {
			switchMenu(resumeMenu, immediate);
			resumeMenu = -1;
			return;
		}
		// With immediate, the menu folds and closeAction runs when the fold ends. Otherwise only
		// the event is unlocked here.
		if (immediate) {
			menuAnimating = true;
			menuOpening = false;
			menuCloseAction = closeAction;
		} else if (menuEvent != null) {
			menuEvent.unlock(menuEventState);
		}
		resumeMenu = -1;
		updateSoftKeys();
	}

	/**
	 * Lines for a title: its wrapped lines plus one spacer. -1 gives 0.
	 */
	private static int titleHeight(int textID) {
		int lines = 0;
		if (textID != -1) {
			lines = TextRenderer.countLines(textID, TextRenderer.wrapWidth);
			lines++;
		}
		return lines;
	}

	/**
	 * Total wrapped lines of the first count item texts.
	 */
	private static int itemsHeight(int[] textIDs, int count) {
		int lines = 0;
		for (int i = 0; i < count; i++) {
			lines += TextRenderer.countLines(textIDs[i], TextRenderer.wrapWidth);
		}
		return lines;
	}

	/**
	 * Ages the floating points and ticks every counter by frameDelta; the countdown ticks only
	 * while active.
	 */
	private static final void updateCounters() {
		updateFloatingPoints();
		scoreCounters[0].tick(frameDelta);
		scoreCounters[1].tick(frameDelta);
		potCounters[0].tick(frameDelta);
		potCounters[1].tick(frameDelta);
		challengeScore.tick(frameDelta);
		if (countdownActive) {
			countdown.tick(frameDelta);
		}
	}

	/**
	 * Closes the front message after its timeout (never when the timeout is -1) or on confirm. The
	 * up and down keys scroll long text.
	 */
	private static void updateMessages() {
		if (messageShowing) {
			int heldKey = readMessageKey();
			timers[5] += frameDelta;
			if (timers[5] > messageTimeouts[0] && messageTimeouts[0] != -1 || heldKey == 32) {
				dismissMessage();
			}
			if (messageLines > 7) {
				messageLines = 7;
			}
			if (heldKey == 4) {
				TextRenderer.scrollDown();
			} else if (heldKey == 2) {
				TextRenderer.scrollUp();
			} else if (messageAutoClose && messageTypes[0] == 9 && !messageKeyLock) {
				dismissMessage();
			}
			if (messageKeyLock && !keyDown) {
				messageKeyLock = false;
			}
		}
	}

	/**
	 * Returns the message key: 2 up, 4 down, 32 confirm, 55 none. Wait messages (24) call
	 * onScoreFailed on right soft. Questions (25) close on either soft key and, on left soft,
	 * carry out MenuScreens.question. Type 28 ignores keys.
	 */
	private static final int readMessageKey() {
		switch (messageTypes[0]) {
		case 24:
			if (rightSoftPressed) {
				onScoreFailed();
				rightSoftPressed = false;
			}
			break;
		case 25:
			if (rightSoftPressed) {
				dismissMessage();
				rightSoftPressed = false;
				break;
			}
			if (leftSoftPressed) {
				leftSoftPressed = false;
				dismissMessage();
				switch (MenuScreens.question) {
				case 3:
					MenuScreens.nextScreen = 2;
					return 55;
				case 156:
					Storage.resetData();
					stopMusic();
					return 55;
				case 157:
					if (MenuScreens.answerMode == 1) {
						Settings.leagueActive = false;
						SaveData.clear();
						League.clear();
					}
					MenuScreens.transition = 268502016;
					return 20;
				case 325:
					if (Settings.language != MenuScreens.chosenLanguage) {
						Settings.language = MenuScreens.chosenLanguage;
						MenuSystem.open(2);
					}
					Storage.save();
					return 3;
				case 326:
					MenuScreens.nextScreen = 17;
					MenuScreens.screen = 0;
					return 55;
				default:
					break;
				}
			}
			break;
		case 28:
			break;
		default:
			if (keyHit[17] != 0) {
				return 2;
			}
			if (keyHit[19] != 0) {
				return 4;
			}
			if (!leftSoftPressed && (keysHeld & 0x20) == 0 && (keysHeld & 0x8000) == 0) {
				break;
			}
			leftSoftPressed = false;
			return 32;
		}
		return 55;
	}

	/**
	 * Applies the judged shot. It decides where the next cue ball may go, settles the lag, queues
	 * foul messages, sets frame winners and stores options in event slot 2 for the next turn, then
	 * trains skills, settles challenge goals and shows achievements.
	 */
	private static final void processShotResult(QueueEntry event) {
		// Without a cue pot the cue ball stays where it lies. A cue pot gives placement 0 in mode
		// 124 and 1 in other modes.
		cueZone = 2;
		if (EventQueue.isCuePotted()) {
			if (EventQueue.getGameMode() == 124) {
				cueZone = 0;
			} else {
				cueZone = 1;
			}
		}
		if (EventQueue.isTurnPassed()) {
			comboCount = 0;
		}
		// The lag: without a foul (flag 0x40), player 0's shot is followed by a cue-only table for
		// player 1, and after player 1's the nearer ball wins; a foul gives the lag to the other.
		if (EventQueue.isLag()) {
			if (EventQueue.isFoul()) {
				showMessage(TextRenderer.getText(236), 18, EventQueue.getTurnPlayer(), -1, true, 8192, EventQueue.getLag(), false);
			}
			if ((event.flags & 0x40) == 0) {
				if (EventQueue.getTurnPlayer() == 0) {
					cuePotPos.copy(ballsA[0].pos);
					event.addFlag(524288);
					setupCueOnly();
				} else if (EventQueue.getLagDistance(0) < EventQueue.getLagDistance(1)) {
					EventQueue.setLagWinner(0);
				} else {
					EventQueue.setLagWinner(1);
				}
			} else {
				EventQueue.setLagWinner(EventQueue.getTurnPlayer() ^ 1);
			}
			showAchievements(EventQueue.currentEvent());
			return;
		}
		// Options for the next turn, read by handleShotEvent. 0x40000 offers the after-break menus
		// (34, 35, or 38 when 0x10000 is also set), and 64 offers menu 33 in mode 124.
		int options = 0;
		if (EventQueue.isFoul()) {
			if (EventQueue.isOpeningShot() && gameMode != 122) {
				options = 0x40000;
				if (EventQueue.isBlackPotted() && EventQueue.getGameMode() == 123) {
					options |= 0x10000;
				}
			} else {
				if (gameMode != 124) {
					cueZone = 1;
				}
				if (EventQueue.isBlackPotted()) {
					EventQueue.setFrameWinner(EventQueue.getTurnPlayer() ^ 1);
				} else if (EventQueue.getGameMode() == 124) {
					options = 64;
				}
				if (EventQueue.isNinePotted()) {
					respotIfNeeded(9);
				}
			}
			// Foul message priority: cue pot (219), black (227), wrong first hit (234), no cushion
			// (235), otherwise the plain foul text 230.
			int textId = 230;
			if (EventQueue.isCuePotted()) {
				textId = 219;
			} else if (EventQueue.isBlackPotted()) {
				textId = 227;
			} else if (EventQueue.isFirstHitFoul()) {
				textId = 234;
			} else if (EventQueue.isNoCushion()) {
				textId = 235;
			}
			if (textId == 230) {
				showMessage(TextRenderer.getText(textId), 18, EventQueue.getTurnPlayer(), -1, true, 32768, event, false);
			} else {
				String[] args = new String[1];
				if (textId == 219) {
					args[0] = TextRenderer.formatStrings(219, new String[] { getPlayerName(playerFaces[EventQueue.getTurnPlayer()]) });
				} else {
					args[0] = TextRenderer.getText(textId);
				}
				showMessage(TextRenderer.formatStrings(233, args), 18, EventQueue.getTurnPlayer(), -1, true, 32768, event, false);
			}
		} else {
			if (EventQueue.isOpeningShot()) {
				if (gameMode != 122 && EventQueue.isBlackPotted()) {
					if (EventQueue.getGameMode() == 124) {
						EventQueue.getMatch().setNext(EventQueue.createFrame(EventQueue.getTurnPlayer()));
					} else {
						respotBall(8);
						options = 0x40000;
					}
				}
			} else if (EventQueue.isBlackPotted()) {
				EventQueue.setFrameWinner(EventQueue.getTurnPlayer());
			}
			if (EventQueue.isNinePotted()) {
				EventQueue.setFrameWinner(EventQueue.getTurnPlayer());
			}
		}
		if (EventQueue.isBreak()) {
			event.clearFlag(262144);
		}
		event.setSlot(2, options);
		if (EventQueue.getGameType() == 0 && EventQueue.getTurnPlayer() < humanPlayers && !EventQueue.isTurnPassed()) {
			updateSkills();
		}
		if (gameType == 2) {
			// Challenges below 6 end after one shot. They pass (0x200000) only when every goal bit
			// is in the shot's flags and there was no foul. Later challenges end once no object
			// ball is left on the cloth at z -850.
			if (EventQueue.getChallengeIndex() < 6) {
				if ((event.flags & ChallengeData.goals[EventQueue.getChallengeIndex()]) == ChallengeData.goals[EventQueue.getChallengeIndex()] && !EventQueue.isFoul()) {
					EventQueue.peekCurrent().addFlag(2097152);
				} else {
					EventQueue.peekCurrent().addFlag(1048576);
				}
				EventQueue.peekCurrent().finish();
			} else {
				int remaining = 0;
				for (int i = 1; i < ballCount; i++) {
					if (ballsA[i].pos.z == -850) {
						remaining++;
					}
				}
				if (remaining == 0) {
					EventQueue.peekCurrent().finish();
				}
			}
			if (EventQueue.isTurnPassed()) {
				event.clearFlag(524288);
			}
		} else if (EventQueue.getGameType() == 3 && EventQueue.isTurnPassed()) {
			event.clearFlag(524288);
		}
		// Combo achievements: a combo over 5 unlocks 8, and over 15 unlocks 9.
		if (comboCount > 5) {
			unlockAchievement(8);
		}
		if (comboCount > 15) {
			unlockAchievement(9);
		}
		showAchievements(EventQueue.currentEvent());
	}

	// advances the simulation one step, returns the number of balls still moving
	private static final int stepSimulation(Ball[] balls, int count) {
		// After the step, each moving ball without state bit 4 also rolls.
		balls[0].beginStep();
		int moving = 0;
		simulateStep(balls);
		for (int i = count - 1; i >= 0; i--) {
			Ball ball;
			if ((ball = balls[i]).isMoving()) {
				moving++;
				if ((ball.state & 4) == 0) {
					ball.roll();
				}
			}
		}
		simSteps++;
		return moving;
	}

	private static void clearSoundQueue() {
		soundCount = 0;
	}

	// inserts a sound into the time ordered queue
	public static final void queueSound(int sound, int priority, int time) {
		// Full arrays grow by one slot. The new sound goes after every entry at or before its
		// time. If it falls within 218 of that previous entry, it takes the entry's place when it
		// is the same sound or has higher priority, and is dropped otherwise. A priority 0 sound
		// at 1100 after another at 1000 is dropped; a priority 1 sound replaces it. Otherwise
		// later entries shift up.
		if (soundCount >= soundCodes.length) {
			int[] grownCodes = new int[soundCodes.length + 1];
			System.arraycopy(soundCodes, 0, grownCodes, 0, soundCodes.length);
			soundCodes = grownCodes;
			int[] grownTimes = new int[soundTimes.length + 1];
			System.arraycopy(soundTimes, 0, grownTimes, 0, soundTimes.length);
			soundTimes = grownTimes;
		}
		int slot;
		for (slot = 0; slot < soundCount && time >= soundTimes[slot]; slot++) {
		}
		if (soundCount > 0) {
			if (slot > 0 && time < soundTimes[slot - 1] + 218) {
				if (SoundPlayer.sameSound(sound, soundCodes[slot - 1] & 0xff)) {
					slot--;
				} else {
					if (priority <= soundCodes[slot - 1] >> 8) {
						return;
					}
					slot--;
				}
			} else {
				for (int i = soundCount - 1; i >= slot; i--) {
					soundCodes[i + 1] = soundCodes[i];
					soundTimes[i + 1] = soundTimes[i];
				}
				soundCount++;
			}
			soundCodes[slot] = priority << 8;
			soundCodes[slot] |= sound;
			soundTimes[slot] = time;
			return;
		}
		soundTimes[soundCount] = time;
		soundCodes[soundCount] = priority << 8;
		soundCodes[soundCount] |= sound;
		soundCount++;
	}

	/**
	 * Picks one result sound per shot. A foul gets track 20 (random variant 0 or 1) timed at the
	 * foul's event. A pot gets track 17 at the last pot if it is a bonus pot, or track 18 if the
	 * black or nine went down. With no pot, track 22 plays when the first ball hit goes on to hit
	 * another.
	 */
	private static void queueShotSounds() {
		Random random = new Random();
		if (EventQueue.isFoul()) {
			int variant;
			if ((variant = random.nextInt() % 2) < 0) {
				variant = -variant;
			}
			if (!EventQueue.isCuePotted()) {
				if (EventQueue.isFirstHitFoul()) {
					int entry;
					if ((entry = EventQueue.findIndex(448, 0, 0)) == -1) {
						queueSound(20, variant, TableView.simTime);
						return;
					}
					queueSound(20, variant, EventQueue.getEntry(entry).getTime());
				} else {
					if (EventQueue.isBlackPotted()) {
						queueSound(20, variant, EventQueue.getEntry(EventQueue.findPot(0, 8)).getTime());
						return;
					}
					if (EventQueue.isNinePotted()) {
						queueSound(20, variant, EventQueue.getEntry(EventQueue.findPot(0, 9)).getTime());
						return;
					}
					queueSound(20, variant, TableView.simTime);
				}
				return;
			}
			queueSound(20, variant, EventQueue.getEntry(EventQueue.findPot(0, 0)).getTime());
		} else if (EventQueue.countPots() > 0) {
			int entry;
			if (!EventQueue.getEntry(entry = EventQueue.findLast(-5, 1024, 2048)).isBonusPot()) {
				if (EventQueue.isBlackPotted() || EventQueue.isNinePotted()) {
					queueSound(18, 0, EventQueue.getEntry(entry).getTime());
				}
				return;
			}
			queueSound(17, 0, EventQueue.getEntry(entry).getTime());
		} else {
			int first;
			int next;
			if ((first = EventQueue.findFirstHit(0, 0, 256)) != -1 && (next = EventQueue.findFirstHit(first + 1, EventQueue.getEntry(first).getBall(), 0)) != -1) {
				queueSound(22, 0, EventQueue.getEntry(next).getTime());
			}
		}
	}

	/**
	 * Advances the simulation 256 time units in sub-steps, each ending at the next collision
	 * CollisionSolver finds. With a collision 100 units ahead, balls move 95, the clock advances
	 * 100 and the collision is resolved, leaving 156 units for the next pass.
	 */
	private static final void simulateStep(Ball[] balls) {
		int remaining = 256;
		while (remaining > 0) {
			int step = remaining;
			for (int i = ballCount - 1; i >= 0; i--) {
				// Each ball records its state before the sub-step.
				balls[i].track.capture(i, balls[i]);
			}
			for (int i = ballCount - 1; i >= 0; i--) {
				balls[i].collide(balls, i, remaining);
			}
			boolean collided;
			if (collided = CollisionSolver.findNext(balls, TableView.simTime, remaining)) {
				step = CollisionSolver.nextTime() - TableView.simTime;
			}
			for (int i = ballCount - 1; i >= 0; i--) {
				balls[i].move(step - 5);
			}
			remaining -= step;
			TableView.simTime += step;
			if (collided) {
				CollisionSolver.resolve(balls);
			}
		}
	}

	/**
	 * Keeps the cue ball inside x ±10115 and y from -20637 up to -11173 in zone 0, or up to 20637
	 * otherwise. It then records whether the ball overlaps another.
	 */
	private static final void clampCuePosition() {
		int maxY;
		if (cueZone == 0) {
			maxY = -11173;
		} else {
			maxY = 20637;
		}
		int yTemp = ballsA[0].pos.y;
		int xTemp = ballsA[0].pos.x;
		if (yTemp < -20637) {
			ballsA[0].pos.y = -20637;
		} else if (yTemp > maxY) {
			ballsA[0].pos.y = maxY;
		}
		if (xTemp > 10115) {
			ballsA[0].pos.x = 10115;
		} else if (xTemp < -10115) {
			ballsA[0].pos.x = -10115;
		}
		cueClear = isBallClear(0);
	}

	/**
	 * True when no ball still on the table touches the given ball. Potted balls (state & 6 == 6)
	 * are ignored.
	 */
	private static final boolean isBallClear(int ball) {
		for (int i = ballCount - 1; i >= 0; i--) {
			if ((ballsA[i].state & 6) != 6 && i != ball && ballsA[i].touches(ballsA[ball]) != 0) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Respots only in modes 122..124.
	 */
	private static final void respotIfNeeded(int ball) {
		switch (gameMode) {
		case 122:
		case 123:
		case 124:
			respotBall(ball);
			break;
		default:
			break;
		}
	}

	/**
	 * Puts a ball back on the table. An object ball starts at (0, 13764) and steps 2550 along y
	 * until it touches nothing; past 18947 it restarts at 13764 and steps the other way. The cue
	 * ball goes to the y of tablePoints[1] at a random x within ±tableDims[0].
	 */
	private static final void respotBall(int ball) {
		ballsA[ball].state &= ~6;
		ballsA[ball].setPosition(0, 13764, -850);
		ballsA[ball].setVelocity(0, 0, 0);
		if (ball == 0) {
			Random random;
			int offsetX;
			if (((offsetX = (random = new Random()).nextInt() % tableDims[0]) & 1) == 0) {
				offsetX = -offsetX;
			}
			ballsA[ball].setPosition(offsetX, tablePoints[1], -850);
			return;
		}
		int direction = 1;
		while (!isBallClear(ball)) {
			ballsA[ball].pos.y += 2550 * direction;
			if (ballsA[ball].pos.y > 18947) {
				ballsA[ball].pos.y = 13764;
				direction = -1;
			}
		}
	}

	/**
	 * Moves selectedBall to the next on-table legal target after it, wrapping within the nominated
	 * group's range (17: balls 1..7, 18: from 9 up). If no other target is found it stays on the
	 * ball it started from.
	 */
	private static int nextTargetBall() {
		int group = nominatedTarget;
		if (gameMode == 123) {
			group -= 4;
		}
		int min = 1;
		int i = selectedBall + 1;
		int max = ballCount - 1;
		if (group == 17) {
			max = 7;
		} else if (group == 18) {
			min = 9;
		}
		if (selectedBall > max || selectedBall < min) {
			selectedBall = min;
			i = min + 1;
		}
		if (i > max) {
			i = min;
		}
		while (i != selectedBall) {
			if ((ballsA[i].state & 6) == 0 && (targetMask & 1 << i) != 0) {
				selectedBall = i;
				return i;
			}
			if (++i > max) {
				i = min;
			}
		}
		selectedBall = i;
		return i;
	}

	/**
	 * Points aimAngle from the cue ball at the given ball. A value of 0 or less first picks the
	 * nearest legal target; if none exists, it returns 0 and aimAngle is left unchanged.
	 */
	private static final int aimAtBall(int ball) {
		int j = 0;
		Position offset = new Position();
		int xDis = Integer.MAX_VALUE;
		int first = 1;
		int last = 16;
		Position objectPosition2 = new Position();
		Position objectPosition = new Position();
		if (ball <= 0) {
			int group = nominatedTarget;
			if (gameMode == 123) {
				group -= 4;
			}
			ball = 0;
			if (group == 17) {
				last = 7;
			} else if (group == 18) {
				first = 9;
			}
			// pick the nearest legal target
			for (j = first; j <= last; j++) {
				if ((ballsA[j].state & 6) == 0 && (targetMask & 1 << j) != 0) {
					objectPosition2.copy(ballsA[0].pos);
					// Both positions are halved first so the sum of squares stays well inside int
					// range; the full table diagonal squared comes close to the limit.
					objectPosition2.x /= 2;
					objectPosition2.y /= 2;
					objectPosition.copy(ballsA[j].pos);
					objectPosition.x /= 2;
					objectPosition.y /= 2;
					objectPosition2.subtract(objectPosition, offset);
					int minDis;
					if ((minDis = FixedMath.sqrt(offset.x * offset.x + offset.y * offset.y)) < xDis) {
						xDis = minDis;
						ball = j;
					}
				}
			}
			if (ball == 0) {
				return 0;
			}
		}
		objectPosition2.copy(ballsA[0].pos);
		objectPosition2.x /= 2;
		objectPosition2.y /= 2;
		objectPosition.copy(ballsA[ball].pos);
		objectPosition.x /= 2;
		objectPosition.y /= 2;
		objectPosition2.subtract(objectPosition, offset);
		// The second subtract overwrites offset, so the angle points from the cue ball toward the
		// target.
		objectPosition.subtract(objectPosition2, offset);
		aimAngle = FixedMath.atan2(offset.x, offset.y);
		return j;
	}

	// simulates the cue ball path for the aiming guide
	private static void updateAimPreview() {
		int dirX = FixedMath.dirX(aimAngle);
		int dirY = FixedMath.dirY(aimAngle);
		// The guide cue ball starts at the real cue ball with a velocity along aimAngle scaled by
		// 2560, and runs once through collide. The real cue ball is untouched because ballsB[0] is
		// cueBall.
		ballsB[0].resetMotion();
		ballsB[0].setVelocity(dirX, dirY, 0);
		ballsB[0].placeAt(ballsA[0].pos);
		ballsB[0].vel.scale(2560);
		ballsB[0].state |= 1;
		for (int i = ballCount - 1; i >= 0; i--) {
			ballsB[i].resetMotion();
			ballsB[i].track.capture(i, ballsB[i]);
		}
		ballsB[0].collide(ballsB, ballCount, 128000);
		int ballsHit = cueBall.track.countHits();
		cueBall.state |= 1;
		cueBall.move(cueBall.track.stopTime);
		// With exactly one ball hit, aimHitBall records it, and aimDeflection becomes the dot
		// product of the cue ball's new direction with that ball's normalised hit vector.
		// updateSkills trains aim by 256 minus this value.
		if (ballsHit == 1) {
			aimHitBall = cueBall.track.firstHitBall();
			cueBall.track.setHit(ballsA[aimHitBall].pos, ballsA[aimHitBall].vel);
			cueBall.vel.normalize();
		} else {
			aimHitBall = -1;
		}
		cueBall.track.restore(ballsB);
		if (aimHitBall != -1) {
			ballsA[aimHitBall].track.hitPoint.normalize();
			aimDeflection = cueBall.vel.dot(ballsA[aimHitBall].track.hitPoint);
		}
		cueBall.state = 0;
	}

	/**
	 * Announces the group just taken, except in challenge and survival. In a one-player game the
	 * low and high texts swap while the computer holds the turn. 536870912 is the low-group bit.
	 */
	private static final void announceGroup(int group) {
		if (EventQueue.getGameType() != 3 && EventQueue.getGameType() != 2) {
			int lowGroupText = 0;
			int highGroupText = 0;
			if (gameMode == 124) {
				lowGroupText = 214;
				highGroupText = 215;
			} else if (gameMode == 123) {
				lowGroupText = 217;
				highGroupText = 216;
			}
			int groupText;
			if (humanPlayers == 1) {
				if (EventQueue.getTurnPlayer() < humanPlayers) {
					if (group == 536870912) {
						groupText = lowGroupText;
					} else {
						groupText = highGroupText;
					}
				} else if (group != 536870912) {
					groupText = lowGroupText;
				} else {
					groupText = highGroupText;
				}
			} else if (group == 536870912) {
				groupText = lowGroupText;
			} else {
				groupText = highGroupText;
			}
			showMessage(14, EventQueue.getTurnPlayer(), -1, true, groupText, 8192, EventQueue.getTurn(), false);
		}
	}

	/**
	 * Adds up all pending bonus points of the shot. A total over 2000 unlocks achievement 6, and
	 * over 4000 unlocks 7.
	 */
	private static final void checkPotAchievements() {
		int totalBonus = 0;
		for (int i = 0; i < pendingPointCount; i++) {
			totalBonus += pendingPoints[i][0];
		}
		if (totalBonus > 2000) {
			unlockAchievement(6);
		}
		if (totalBonus > 4000) {
			unlockAchievement(7);
		}
	}

	/**
	 * Called for each pot while simulateShot runs. It builds a pending record at the pot's place
	 * and time: 50 for a 0x400 pot (550 when more than one ball was potted), plus shot-type
	 * bonuses for other pots outside the break. The sum is multiplied by comboCount + 1, so 200
	 * with comboCount 2 becomes 600.
	 */
	public static final void scorePot(QueueEntry replayObject) {
		int bonus = 0;
		if (!simulating) {
			return;
		}
		QueueEntry tempQueue;
		(tempQueue = new QueueEntry(1)).setX(replayObject.x);
		tempQueue.setY(replayObject.y);
		tempQueue.setTime(replayObject.getTime());
		if ((replayObject.flags & 0x400) != 0) {
			bonus += 50;
			if (EventQueue.countPots() > 1) {
				EventQueue.getTurn().addFlag(1024);
				bonus = 50 + bonusPoints[5];
			}
			if (EventQueue.countPots() > 2) {
				unlockAchievement(3);
			}
			tempQueue.addFlag(0x400 | replayObject.flags & 0xf);
		}
		// Shot-type bonuses apply only outside the break, to pots without 0x400. Example: bank +
		// combo = 100 + 100 = 200.
		if (!EventQueue.isBreak() && (replayObject.flags & 0x400) == 0) {
			potStreak++;
			if (replayObject.isBankPot()) {
				bonus += bonusPoints[0];
				EventQueue.getTurn().addFlag(4);
				tempQueue.addFlag(4);
			}
			if (replayObject.isCannonPot()) {
				bonus += bonusPoints[3];
				EventQueue.getTurn().addFlag(8);
				tempQueue.addFlag(8);
			}
			if (replayObject.isDoublePot()) {
				bonus += bonusPoints[1];
				EventQueue.getTurn().addFlag(1);
				tempQueue.addFlag(1);
			}
			if (replayObject.isComboPot()) {
				bonus += bonusPoints[2];
				EventQueue.getTurn().addFlag(2);
				tempQueue.addFlag(2);
			}
			if (replayObject.isKissPot()) {
				bonus += bonusPoints[4];
				EventQueue.getTurn().addFlag(16);
				tempQueue.addFlag(16);
			}
		}
		int total;
		if ((total = bonus + bonus * comboCount) != 0) {
			addPendingPoints(tempQueue, total);
		}
		if (potStreak >= 3) {
			unlockAchievement(4);
		}
		if (potStreak >= 6) {
			unlockAchievement(5);
		}
	}

	/**
	 * Ten reusable records are created once; later calls only empty both queues.
	 */
	private static final void resetPointQueues() {
		if (floatingPointPositions == null) {
			floatingPointPositions = new Position[10];
			pendingPointEvents = new QueueEntry[10];
			for (int i = 0; i < 10; i++) {
				floatingPointPositions[i] = new Position();
				pendingPointEvents[i] = new QueueEntry(1);
			}
		}
		floatingPointCount = 0;
		pendingPointCount = 0;
	}

	/**
	 * Only one label is shown even when several bonuses apply. Priority is bank, cannon, double,
	 * combo, kiss.
	 */
	private static int bonusTextId(QueueEntry replayObject) {
		if ((replayObject.flags & 0x400) == 0) {
			if (replayObject.isBankPot()) {
				return 222;
			}
			if (replayObject.isCannonPot()) {
				return 223;
			}
			if (replayObject.isDoublePot()) {
				return 225;
			}
			if (replayObject.isComboPot()) {
				return 224;
			}
			if (replayObject.isKissPot()) {
				return 226;
			}
		}
		return -1;
	}

	/**
	 * Records beyond ten are dropped.
	 */
	private static void addPendingPoints(QueueEntry pot, int points) {
		if (pendingPointCount < 10) {
			pendingPoints[pendingPointCount][0] = points;
			pendingPoints[pendingPointCount][1] = bonusTextId(pot);
			pendingPointEvents[pendingPointCount].copyFrom(pot);
			pendingPointCount++;
		}
	}

	/**
	 * Credits points when the replay reaches a pot, but none on a foul shot. League and quick
	 * scores go to the shooter. Challenge and survival points go to challengeScore, where a 0x400
	 * pot also raises comboCount and adds 10 seconds for a bonus pot or 3 otherwise. League games
	 * show no floating label.
	 */
	private static final void showPoints(QueueEntry replayObject, int points) {
		if (EventQueue.isFoul()) {
			return;
		}
		if (EventQueue.getGameType() != 3 && EventQueue.getGameType() != 2) {
			scoreCounters[EventQueue.getTurnPlayer()].add(points);
		} else {
			challengeScore.add(points);
			if ((replayObject.flags & 0x400) != 0) {
				comboCount++;
				if (EventQueue.getGameType() == 3) {
					if (replayObject.isBonusPot()) {
						countdown.add(10);
					} else {
						countdown.add(3);
					}
				} else if (EventQueue.getGameType() == 2) {
					if (replayObject.isBonusPot()) {
						countdown.add(10);
					} else {
						countdown.add(3);
					}
				}
			}
		}
		if (EventQueue.getGameType() == 0) {
			return;
		}
		if (floatingPointCount < 10) {
			floatingPoints[floatingPointCount][0] = points;
			floatingPoints[floatingPointCount][1] = bonusTextId(replayObject);
			floatingPoints[floatingPointCount][2] = 0;
			floatingPointPositions[floatingPointCount].set(replayObject.x, replayObject.y, -850);
			Position px = new Position();
			TableView.project(floatingPointPositions[floatingPointCount], px, 0);
			int originalY;
			int absolute_y = originalY = px.y;
			int textId;
			if ((textId = bonusTextId(replayObject)) != -1) {
				floatingPointWidths[floatingPointCount] = TextRenderer.textIdWidth(textId);
			} else {
				floatingPointWidths[floatingPointCount] = TextRenderer.stringWidth(new StringBuffer().append("+").append(Integer.toString(points)).toString());
			}
			// keep the text away from the screen edges
			int half = (textId == -1 ? 1 : 2) * TextRenderer.lineHeight >> 1;
			// With lineHeight 16, a labelled entry (half 16) at y 20 is moved down to 16 + 16 =
			// 32.
			if (px.y - half < TextRenderer.lineHeight) {
				px.y = TextRenderer.lineHeight + half;
			} else if (px.y + half > screenHeight - TextRenderer.lineHeight) {
				px.y = screenHeight - TextRenderer.lineHeight - half;
			}
			floatingPointPositions[floatingPointCount].set(px.x, px.y - originalY < absolute_y - px.y ? originalY : absolute_y, 0);
			floatingPointCount++;
		}
	}

	/**
	 * Releases each pending record whose pot time in slot 2 the replay has reached. The index
	 * steps back after a removal so the record shifted into its place is checked too.
	 */
	private static void releasePendingPoints(int time) {
		for (int i = 0; i < pendingPointCount; i++) {
			if (pendingPointEvents[i].getSlot(2) <= time) {
				showPoints(pendingPointEvents[i], pendingPoints[i][0]);
				removePendingPoint(i--);
			}
		}
	}

	/**
	 * Closes the gap by shifting later records down one place.
	 */
	private static final void removePendingPoint(int index) {
		for (int i = index + 1; i < pendingPointCount; i++) {
			pendingPoints[i - 1][0] = pendingPoints[i][0];
			pendingPoints[i - 1][1] = pendingPoints[i][1];
			pendingPointEvents[i - 1].copyFrom(pendingPointEvents[i]);
		}
		pendingPointCount--;
	}

	private static final void removeFloatingPoint(int index) {
		for (int i = index + 1; i < floatingPointCount; i++) {
			floatingPoints[i - 1][0] = floatingPoints[i][0];
			floatingPoints[i - 1][1] = floatingPoints[i][1];
			floatingPoints[i - 1][2] = floatingPoints[i][2];
			floatingPointPositions[i - 1].copy(floatingPointPositions[i]);
		}
		floatingPointCount--;
	}

	private static final void updateFloatingPoints() {
		for (int i = 0; i < floatingPointCount; i++) {
			floatingPoints[i][2] += frameDelta;
			if (floatingPoints[i][2] >= 1500) {
				removeFloatingPoint(i--);
				TableView.hudValid = false;
			}
		}
	}

	/**
	 * Draws each label's +points, with its bonus label one line above when it has one.
	 * Position.mark and Position.release scope the temporary Position.
	 */
	private static final void drawFloatingPoints(Graphics graphics) {
		Position mark = Position.mark();
		Position textPos = new Position();
		for (int i = 0; i < floatingPointCount; i++) {
			textPos.copy(floatingPointPositions[i]);
			String text = new StringBuffer().append("+").append(Integer.toString(floatingPoints[i][0])).toString();
			int textY = textPos.y - (TextRenderer.lineHeight >> 1);
			if (floatingPoints[i][1] != -1) {
				int labelY = textY - (TextRenderer.lineHeight >> 1);
				TextRenderer.drawTextId(graphics, floatingPoints[i][1], textPos.x, labelY, 1);
				textY = labelY + TextRenderer.lineHeight;
			}
			TextRenderer.drawString(graphics, text, textPos.x, textY, 1);
		}
		Position.release(mark);
	}

	/**
	 * Judges a lag shot. It is marked foul (0x40) unless the first contact exists and has target
	 * 3, no second contact follows, and no 1088/2048 event comes after it. The cue ball's distance
	 * from y = -20647 is stored for the player, and under 2580 on a clean lag it unlocks
	 * achievement 0.
	 */
	private static final void judgeLag() {
		QueueEntry actual_queue = EventQueue.getTurn();
		int contact;
		if ((contact = EventQueue.findFirstHit(0, 0, 512)) == -1) {
			actual_queue.flags |= 0x40;
		} else if (EventQueue.getTarget(contact) != 3) {
			actual_queue.flags |= 0x40;
		}
		int nextContact = EventQueue.findFirstHit(contact + 1, 0, 512);
		if (EventQueue.findIndexWith(1088, 2048, contact + 1, 0, 0) != -1) {
			actual_queue.flags |= 0x40;
		}
		if (nextContact != -1) {
			actual_queue.flags |= 0x40;
		}
		int distance;
		if ((distance = ballsC[0].pos.y + 20647) < 0) {
			distance = -distance;
		}
		if (distance < 2580 && (actual_queue.flags & 0x40) == 0) {
			unlockAchievement(0);
		}
		EventQueue.setLagDistance(EventQueue.getTurnPlayer(), distance);
	}

	/**
	 * Judges mode 124 from the rest state in ballsC. A clean shot with no target pot passes the
	 * turn (524288). A clean pot on an open table from one group only assigns that group (512).
	 * Fouls set 64 and 524288 plus the reason flags 32768, 131072 and 16384, but a black foul on
	 * the break clears both.
	 */
	private static final void judgeUkEightBall() {
		int oldTargetMask = targetMask;
		QueueEntry actual_queue = EventQueue.getTurn();
		cueZone = 2;
		int pottedMask = EventQueue.getPottedMask();
		int onTable = 0;
		for (int i = ballCount - 1; i > 0; i--) {
			if ((ballsC[i].state & 6) == 0) {
				onTable |= 1 << i;
			}
		}
		int targetsLeft = onTable & oldTargetMask;
		int minCushions = 1;
		if (EventQueue.isBreak() || freeShot) {
			minCushions = 0;
		}
		int targetPots = EventQueue.countTargetPots();
		boolean noCushion = EventQueue.countCushionHits() < minCushions && pottedMask == 0;
		boolean wrongFirstHit = EventQueue.hasWrongFirstHit() && !freeShot || EventQueue.hasNoContact();
		boolean cuePotted = EventQueue.findPot(0, 0) != -1;
		boolean blackPotted;
		boolean blackFoul = (blackPotted = EventQueue.findPot(0, 8) != -1) && (wrongFirstHit || targetsLeft != 0 || cuePotted);
		if (blackPotted) {
			actual_queue.addFlag(65536);
		}
		if (!wrongFirstHit && !cuePotted && !blackFoul && !noCushion) {
			if (targetPots <= 0 && !freeShot) {
				actual_queue.addFlag(524288);
			} else if (!EventQueue.isBreak() && !freeShot && (oldTargetMask & 0x60000000) == 1610612736) {
				if ((pottedMask & 0xfe) != 0 && (pottedMask & 0xfe00) == 0) {
					targetMask = 536870912;
					actual_queue.addFlag(512);
				} else if ((pottedMask & 0xfe00) != 0 && (pottedMask & 0xfe) == 0) {
					targetMask = 1073741824;
					actual_queue.addFlag(512);
				}
			}
		} else {
			actual_queue.addFlag(64);
			actual_queue.addFlag(524288);
			if (wrongFirstHit) {
				actual_queue.addFlag(32768);
			}
			if (cuePotted) {
				actual_queue.addFlag(131072);
			}
			if (blackFoul && EventQueue.isBreak()) {
				actual_queue.clearFlag(64);
				actual_queue.clearFlag(524288);
			}
			if (noCushion) {
				actual_queue.addFlag(16384);
			}
		}
		updateTargetMask(onTable);
		if (freeShot) {
			freeShot = false;
		}
	}

	/**
	 * Mode 123 rules: like judgeUkEightBall but without freeShot, and with four cushions needed on
	 * the break. Potting the black is also a foul when another non-target ball went down. A black
	 * foul on the break is cleared only when the cue ball stayed on the table.
	 */
	private static final void judgeUsEightBall() {
		QueueEntry actual_queue = EventQueue.getTurn();
		int oldTargetMask = targetMask;
		int pottedMask = EventQueue.getPottedMask();
		int onTable = 0;
		for (int i = ballCount - 1; i > 0; i--) {
			if ((ballsC[i].state & 6) == 0) {
				onTable |= 1 << i;
			}
		}
		int minCushions = 1;
		if (EventQueue.isBreak()) {
			minCushions = 4;
		}
		int targetPots = EventQueue.countTargetPots();
		boolean wrongFirstHit = EventQueue.hasWrongFirstHit();
		boolean cuePotted = EventQueue.findPot(0, 0) != -1;
		boolean blackPotted;
		boolean blackFoul = (blackPotted = EventQueue.findPot(0, 8) != -1) && (EventQueue.findNonTargetPot(0, 8) != -1 || wrongFirstHit || cuePotted);
		boolean noCushion = EventQueue.countCushionHits() < minCushions && pottedMask == 0;
		if (blackPotted) {
			actual_queue.addFlag(65536);
		}
		if (!wrongFirstHit && !cuePotted && !blackFoul && !noCushion) {
			if (targetPots > 0) {
				if (!EventQueue.isBreak() && (oldTargetMask & 0x60000000) == 1610612736) {
					if ((pottedMask & 0xfe) != 0 && (pottedMask & 0xfe00) == 0) {
						actual_queue.addFlag(512);
						targetMask = 536870912;
					} else if ((pottedMask & 0xfe00) != 0 && (pottedMask & 0xfe) == 0) {
						actual_queue.addFlag(512);
						targetMask = 1073741824;
					}
				}
			} else {
				actual_queue.addFlag(524288);
			}
		} else {
			actual_queue.addFlag(64);
			actual_queue.addFlag(524288);
			if (wrongFirstHit) {
				actual_queue.addFlag(32768);
			}
			if (cuePotted) {
				actual_queue.addFlag(131072);
			}
			if (blackFoul && EventQueue.isBreak() && !cuePotted) {
				actual_queue.clearFlag(64);
				actual_queue.clearFlag(524288);
			}
			if (noCushion) {
				actual_queue.addFlag(16384);
			}
		}
		updateTargetMask(onTable);
	}

	/**
	 * Mode 122 rules. A push-out needs no cushion and cannot foul on contact; it swaps flag 4096
	 * for 2048 and respots a potted 9. A clean pot keeps the turn by clearing 524288, with 8192
	 * marking the 9, while no pot passes it. Fouls set 64 and 524288 with reason flags, and 8192
	 * when the 9 went down.
	 */
	private static final void judgeNineBall() {
		QueueEntry actual_queue = EventQueue.getTurn();
		int pottedMask = EventQueue.getPottedMask();
		int minCushions = 1;
		if (EventQueue.isBreak()) {
			minCushions = 4;
		}
		if (EventQueue.isPushOut()) {
			minCushions = 0;
		}
		boolean cueFoul = !(!EventQueue.hasNoContact() && !EventQueue.hasWrongFirstHit() || EventQueue.isPushOut());
		boolean cuePotted = EventQueue.findPot(0, 0) != -1;
		boolean ninePotted;
		boolean nineFoul = (ninePotted = EventQueue.findPot(0, 9) != -1) && (cueFoul || cuePotted);
		boolean noCushion = EventQueue.countCushionHits() < minCushions && !EventQueue.isPushOut() && pottedMask == 0;
		if (!cueFoul && !cuePotted && !nineFoul && !noCushion) {
			if (EventQueue.isPushOut()) {
				actual_queue.clearFlag(4096);
				actual_queue.addFlag(2048);
				if (ninePotted) {
					respotIfNeeded(9);
				}
			} else if (pottedMask != 0) {
				if (ninePotted) {
					actual_queue.addFlag(8192);
				}
				actual_queue.clearFlag(524288);
			} else {
				actual_queue.addFlag(524288);
			}
		} else {
			actual_queue.addFlag(64);
			actual_queue.addFlag(524288);
			if (cueFoul) {
				actual_queue.addFlag(32768);
			}
			if (cuePotted) {
				actual_queue.addFlag(131072);
			}
			if (noCushion) {
				actual_queue.addFlag(16384);
			}
			if (ninePotted) {
				actual_queue.addFlag(8192);
			}
		}
		updateTargetMask(0);
	}

	/**
	 * Rebuilds targetMask after a shot. Nine-ball targets the lowest ball left among 1..9. In
	 * eight-ball, outside challenge and survival, an assigned group flips to the other group when
	 * the turn passed and then lists that group's balls; otherwise every ball but the 8 is a
	 * target. A low group with none of 1..7 left in onTable adds the 8.
	 */
	private static final void updateTargetMask(int onTable) {
		if (gameMode == 122) {
			// nine ball: lowest ball on the table
			for (int i = 1; i <= 9; i++) {
				if ((ballsC[i].state & 6) == 0) {
					targetMask = 1 << i;
					return;
				}
			}
			return;
		}
		if ((targetMask & 0x60000000) != 1610612736 && EventQueue.getGameType() != 3 && EventQueue.getGameType() != 2) {
			if (EventQueue.isTurnPassed()) {
				// When the turn passes, the group bit switches to the other group.
				targetMask ^= 0x60000000;
			}
			if ((targetMask & 0x20000000) != 0) {
				targetMask = 536871166;
			} else {
				targetMask = 1073806848;
			}
		} else {
			targetMask = 1610678014;
		}
		int bitMask = 65278;
		if ((targetMask & 0x60000000) == 536870912) {
			bitMask = 254;
		} else if ((targetMask & 0x60000000) == 1073741824) {
			bitMask = 65024;
		}
		// group cleared: the black becomes a target
		if ((onTable & bitMask) == 0) {
			targetMask |= 0x100;
		}
	}

	/**
	 * Chooses the target shown in the HUD and aims at it. With -1 the group code is worked out: 17
	 * low, 18 high, 20 when that group is cleared, 19 for an open table or a free shot, each plus
	 * 4 in mode 123. Nine-ball takes the lowest ball on the table and stores it minus one for
	 * targetIconIndex. During a lag nothing is nominated.
	 */
	public static final void nominateTarget(int target) {
		if (EventQueue.getLag() != null) {
			nominatedTarget = -1;
			return;
		}
		if (target == -1) {
			int onTable = 0;
			for (int i = ballCount - 1; i > 0; i--) {
				if ((ballsA[i].state & 6) == 0) {
					onTable |= 1 << i;
				}
			}
			if ((targetMask & 0x60000000) != 1610612736 && !freeShot) {
				if ((targetMask & 0x60000000) == 536870912) {
					target = 17;
					if ((0xfe & onTable) == 0) {
						target = 20;
					}
				} else if ((targetMask & 0x60000000) == 1073741824) {
					target = 18;
					if ((0xfe00 & onTable) == 0) {
						target = 20;
					}
				}
			} else {
				target = 19;
			}
			if (gameMode == 123) {
				target += 4;
			}
		}
		if (gameMode == 122) {
			nominatedTarget = 1;
			while ((ballsA[nominatedTarget].state & 6) != 0) {
				nominatedTarget++;
				if (nominatedTarget > 10) {
					nominatedTarget = 1;
					break;
				}
			}
			aimAtBall(nominatedTarget);
		} else {
			nominatedTarget = target;
			aimAtBall(-1);
		}
		if (gameMode == 122) {
			nominatedTarget--;
		}
	}

	/**
	 * Maps the nomination to a cell in the small-balls icon strip.
	 */
	private static final int targetIconIndex() {
		if (EventQueue.getGameMode() == 122) {
			return nominatedTarget;
		}
		switch (nominatedTarget) {
		case 17:
			return 0;
		case 18:
			return 1;
		case 19:
			return 2;
		case 20:
		case 24:
			return 6;
		case 21:
			return 3;
		case 22:
			return 4;
		case 23:
			return 5;
		default:
			return 0;
		}
	}

	/**
	 * Lags go to judgeLag. Otherwise the shooter's visit count rises and the rules for gameMode
	 * are applied; any other mode is not judged.
	 */
	private static final void judgeShot() {
		if (EventQueue.getLag() != null) {
			judgeLag();
			return;
		}
		visitCounts[EventQueue.getTurnPlayer()]++;
		switch (gameMode) {
		case 1:
			return;
		case 122:
			judgeNineBall();
			return;
		case 123:
			judgeUsEightBall();
			return;
		case 124:
			judgeUkEightBall();
			return;
		default:
			return;
		}
	}

	/**
	 * Ignored during play in quick games and on a computer's turn. An achievement already unlocked
	 * is not queued again. On the menu screens it is shown at once.
	 */
	public static final void unlockAchievement(int achievement) {
		if (mode == 1 && (EventQueue.getGameType() == 1 || EventQueue.getTurnPlayer() >= humanPlayers)) {
			return;
		}
		if (!FlagSet.isFlagSet(achievement)) {
			pendingAchievements[achievement] = true;
		}
		if (mode == 0) {
			showAchievements(null);
		}
	}

	/**
	 * Marks each pending achievement as unlocked in FlagSet and queues its message, locking event
	 * with 8192.
	 */
	private static final void showAchievements(QueueEntry event) {
		for (int i = 0; i < 14; i++) {
			if (pendingAchievements[i]) {
				pendingAchievements[i] = false;
				FlagSet.setFlag(i);
				showMessage(15, EventQueue.getTurnPlayer(), -1, true, i, 8192, event, false);
			}
		}
	}

	/**
	 * Shows a hint to a human when hints are on. With -1 it picks one by state: aiming offers hint
	 * 1, else 4, and placement on the break offers 0. The final showHelp call does nothing for -1.
	 */
	private static final void showHint(int hintId) {
		if (EventQueue.getTurnPlayer() < humanPlayers && Settings.hintsOn) {
			if (hintId != -1) {
				if (!Settings.hints[hintId]) {
					return;
				}
			} else {
				switch (gameState) {
				case 0:
					if (Settings.hints[1]) {
						showHelp(1, null, -1, false);
						break;
					}
					if (Settings.hints[4]) {
						showHelp(4, null, -1, false);
					}
					break;
				case 6:
					if (Settings.hints[0] && EventQueue.isBreak()) {
						showHelp(0, null, -1, false);
					}
					break;
				default:
					break;
				}
			}
			showHelp(hintId, null, -1, false);
		}
	}

	/**
	 * Queues help text msgID (0..10) for a human when hints are on and no help message is already
	 * queued. Each hint shows once, then its setting is cleared; hint 7 also clears hint 4.
	 * forceMsg shows a cleared hint again.
	 */
	private static final void showHelp(int msgID, QueueEntry event, int eventState, boolean forceMsg) {
		if (EventQueue.getTurnPlayer() < humanPlayers && msgID >= 0 && msgID < 11 && Settings.hintsOn) {
			if (!Settings.hints[msgID] && !forceMsg) {
				return;
			}
			if (!hasMessage(9, -1)) {
				showMessage(9, EventQueue.getTurnPlayer(), -1, true, msgID, eventState, event, false);
				Settings.hints[msgID] = false;
				if (msgID == 7) {
					Settings.hints[4] = false;
				}
			}
		}
	}

	/**
	 * Adds half the shooter's stat 2 as a percentage. A base of 1000 with stat 80 gives 1000 +
	 * 1000 × 80 / 2 / 100 = 1400.
	 */
	public static final int applyPowerBonus(int baseAmount) {
		return baseAmount + baseAmount * getPlayerStat(playerFaces[EventQueue.getTurnPlayer()], 2) / 2 / 100;
	}

	/**
	 * Commits the shot. A computer plans and aims (or plans a lag); a human's power, angle and
	 * spin are used as set. The shot is struck on ballsC, state 4 begins, and the turn entry is
	 * finished so the event queue moves on to the shot.
	 */
	private static final boolean takeShot() {
		resetTurnState();
		boolean computer = EventQueue.getTurnPlayer() >= humanPlayers;
		if (computer) {
			if (EventQueue.getLag() == null) {
				// With ball in hand the computer also places the cue ball; on the break it uses the simpler plan.
				if (cueZone != 2 && !EventQueue.isBreak()) {
					AiPlayer.plan(targetMask, gameType, getPlayerStat(playerFaces[EventQueue.getTurnPlayer()], 0),
							getPlayerStat(playerFaces[EventQueue.getTurnPlayer()], 2));
				} else {
					AiPlayer.planInPlace(targetMask, getPlayerStat(playerFaces[EventQueue.getTurnPlayer()], 0));
				}
				AiPlayer.aimAt(TableView.aiTarget(), TableView.aiAim());
				aimAngle = FixedMath.atan2(TableView.aiAim().x, TableView.aiAim().y);
			} else {
				AiPlayer.planLag();
			}
			copyBallsToShot();
			AiPlayer.strike(ballsC[0]);
		} else {
			int shotPower = applyPowerBonus(power);
			copyBallsToShot();
			ballsC[0].strike(shotPower, aimAngle, spinX, spinY, cueElevation);
		}
		setGameState(4);
		EventQueue.getTurn().finish();
		return true;
	}

	/**
	 * Runs the shot on ballsC until no ball moves, with any exception ending the run early, then
	 * judges it and queues sounds. setDone(32) stops it from running twice, and a queued type 28
	 * message is closed.
	 */
	private static final void simulateShot(QueueEntry event) {
		simulating = true;
		try {
			while (stepSimulation(ballsC, ballCount) != 0) {
			}
		} catch (Throwable t) {
		}
		simulating = false;
		judgeShot();
		checkPotAchievements();
		queueShotSounds();
		event.setDone(32);
		if (hasMessage(28, -1)) {
			dismissMessage();
		}
		clearBallHits();
	}

	/**
	 * Keeps only the cue ball and the ball the guide hits first on the preview table. Every other
	 * ball is parked off the table, so the preview follows just that pair.
	 */
	private static void preparePreview() {
		clearSoundQueue();
		for (int i = ballCount - 1; i >= 0; i--) {
			if (i != 0 && (i != aimHitBall || aimHitBall <= 0)) {
				ballsC[i].vel.set(0, 0, 0);
				ballsC[i].pos.z = 4250;
				ballsC[i].state = 6;
			} else {
				ballsC[i].pos.copy(ballsA[i].pos);
				ballsC[i].vel.copy(ballsA[i].vel);
				ballsC[i].state = ballsA[i].state;
				ballsC[i].resetMotion();
				ballsC[i].setRadius(850);
			}
		}
	}

	/**
	 * After a second without keys in aiming or preset state, simulates the human's shot to rest
	 * and places the predicted spot. A key press stops the run and leaves previewReady false.
	 * Errors reset the idle timer.
	 */
	private static final void updatePreview() {
		try {
			if (!messageShowing && (gameState == 0 || gameState == 7) && timers[3] >= 1000 && !previewReady && EventQueue.getTurnPlayer() < humanPlayers) {
				if (previewDirty) {
					preparePreview();
					resetTurnState();
					ballsC[0].strike(applyPowerBonus(power), aimAngle, spinX, spinY, cueElevation);
					do {
						if (stepSimulation(ballsC, ballCount) == 0) {
							scatterPreview();
							previewDirty = false;
							previewReady = true;
							return;
						}
					} while (!keyDown);
					previewReady = false;
					return;
				}
				previewDirty = false;
				previewReady = true;
				return;
			}
			if (timers[3] < 1000 || gameState != 0 && gameState != 7) {
				previewReady = false;
			}
		} catch (Throwable t) {
			clearTimer(3);
			previewReady = false;
		}
	}

	// adds a random spread to the predicted cue ball position
	private static final void scatterPreview() {
		previewPos.copy(ballsC[0].pos);
		// The spread shrinks with skill 1 and grows with power. Stat 80 at power 750 gives (256 -
		// 204 + 64) >> 1 = 58, which is raised to the floor of 60.
		previewScale = 256 - (getPlayerStat(playerFaces[EventQueue.getTurnPlayer()], 1) << 8) / 100 + (power << 7) / 1500 >> 1;
		if (previewScale < 60) {
			previewScale = 60;
		}
		Random random;
		int angle;
		// A random angle 0..4095 and distance 0..255 scale an offset built from 850; the result is
		// kept within the table bounds.
		if ((angle = (random = new Random()).nextInt() % 4096) < 0) {
			angle = -angle;
		}
		int dist;
		if ((dist = random.nextInt() % 256) < 0) {
			dist = -dist;
		}
		previewPos.x += (FixedMath.sin(angle) * 850 >> 8) * previewScale * dist >> 16;
		previewPos.y += (FixedMath.cos(angle) * 850 >> 8) * previewScale * dist >> 16;
		if (previewPos.x < -10125) {
			previewPos.x = -10125;
		} else if (previewPos.x > 10125) {
			previewPos.x = 10125;
		}
		if (previewPos.y < -20647) {
			previewPos.y = -20647;
			return;
		}
		if (previewPos.y > 20647) {
			previewPos.y = 20647;
		}
	}

	/**
	 * Cheat 2 editor: moves a ball and its home point by 212 in the given direction, where 1..4
	 * mean -x, -y, +x and +y.
	 */
	private static final void nudgeBall(int ball, int direction) {
		switch (direction) {
		case 1:
			ballsA[ball].pos.x -= 212;
			ballsA[ball].homeX -= 212;
			break;
		case 2:
			ballsA[ball].pos.y -= 212;
			ballsA[ball].homeY -= 212;
			break;
		case 3:
			ballsA[ball].pos.x += 212;
			ballsA[ball].homeX += 212;
			break;
		case 4:
			ballsA[ball].pos.y += 212;
			ballsA[ball].homeY += 212;
			break;
		default:
			break;
		}
		ballsA[ball].vel.x = 1;
		ballsA[ball].vel.y = 1;
	}

	/**
	 * Forgets all key holds, hits and soft key presses. keysLatched is left alone.
	 */
	private static final void clearKeyState() {
		if (keyHit != null && keyHold != null) {
			for (int i = 19; i >= 0; i--) {
				keyHit[i] = 0;
				keyHold[i] = 0;
			}
			keysHeld = 0;
			keyDown = false;
			leftSoftPressed = false;
			rightSoftPressed = false;
		}
	}

	/**
	 * Action from this frame's key hits: 1 for fire or 5, 2 for the star key unless the pound key
	 * is also hit, 4 for key 0, and -1 for the right soft key. Returns nothing while a message
	 * shows. A right soft press while its label is 44 also requests a skip.
	 */
	private static final int readActionKey() {
		int pressed_key = 0;
		if (messageShowing) {
			return 0;
		}
		if (keyHit[0] != 0) {
			pressed_key = 1;
		} else if (keyHit[5] == 0) {
			if (keyHit[6] != 0) {
				pressed_key = 2;
			} else if (keyHit[7] != 0) {
				pressed_key = 4;
			}
		}
		if (rightSoftPressed) {
			pressed_key = -1;
			if (TextRenderer.rightSoftKey == 44) {
				skipRequested = true;
				updateSoftKeys();
			}
			rightSoftPressed = false;
		}
		return pressed_key;
	}

	/**
	 * Handles cheat keys. In cheat mode 6 the 5 key steps through debugMessages and their argument
	 * variants. Every key enters the five-key history, and when the history starts with the pound
	 * key (35) the next four are matched against cheatCodes. While a cheat mode is active, only
	 * its own code is accepted, and that ends the mode.
	 */
	private static void handleCheatKey(int keyCode) {
		pendingKey = Integer.MAX_VALUE;
		int code = 0;
		switch (cheatMode) {
		case 6:
			if (keyCode == 53) {
				// go to next debug message
				if (debugMessages[debugMessage][1] > 0 && debugMessageArg < debugMessages[debugMessage][1] - 1) {
					debugMessageArg++;
				} else {
					debugMessageArg = 0;
					if (debugMessage < debugMessages.length - 1) {
						debugMessage++;
					} else {
						debugMessage = 0;
					}
				}
				String text;
				if (debugMessages[debugMessage][1] > 0) {
					int argIndex = 0;
					// Sums the argument counts of earlier messages to find the first argument of
					// this one.
					for (code = 0; code < debugMessage; code++) {
						argIndex += debugMessages[code][1];
					}
					int[] args = { debugMessageArgs[argIndex + debugMessageArg] };
					text = TextRenderer.formatNumbers(debugMessages[debugMessage][0], args);
				} else {
					text = TextRenderer.getText(debugMessages[debugMessage][0]);
				}
				dismissMessage();
				showMessage(text, 19, EventQueue.getTurnPlayer(), -1, true, -1, null, false);
			}
			break;
		default:
			break;
		}
		int[] shifted = new int[5];
		System.arraycopy(cheatKeys, 1, shifted, 0, 4);
		System.arraycopy(shifted, 0, cheatKeys, 0, 4);
		cheatKeys[4] = keyCode;
		if (cheatKeys[0] != 35) {
			return;
		}
		int cheat = -1;
		boolean matched = false;
		while (!matched && code < 16) {
			for (int i = 0; i < 4; i++) {
				if (cheatKeys[i + 1] != cheatCodes[code][i]) {
					code++;
					break;
				}
				if (i == 3) {
					cheat = code;
					matched = true;
					break;
				}
			}
		}
		if (cheat == -1) {
			return;
		}
		if (cheatMode != -1) {
			if (cheat != cheatMode) {
				return;
			}
			if (cheatMode == 7) {
				humanPlayers = 1;
			}
			if (cheatMode == 6) {
				dismissMessage();
			} else {
				setGameState(savedGameState);
			}
			cheatMode = -1;
			return;
		}
		boolean inGame = false;
		if (mode != 0) {
			inGame = true;
		}
		switch (cheat) {
		case 0:
			Storage.unlockAll();
			return;
		case 1:
			if (inGame) {
				cheatMode = 1;
				setGameState(8);
				return;
			}
			break;
		case 2:
			if (inGame) {
				cheatMode = 2;
				setGameState(8);
				return;
			}
			break;
		case 3:
			if (inGame) {
				cheatMode = 3;
				setGameState(8);
				return;
			}
			break;
		case 4:
			if ((debugFlags & 0xf) == 0) {
				debugFlags |= 0xf;
				return;
			}
			debugFlags &= ~0xf;
			return;
		case 5:
			if (inGame) {
				cheatMode = 5;
				setGameState(8);
				return;
			}
			break;
		case 6:
			if (inGame) {
				cheatMode = 6;
				debugMessage = 0;
				debugMessageArg = 0;
				String text = TextRenderer.getText(debugMessages[debugMessage][0]);
				dismissMessage();
				showMessage(text, 19, EventQueue.getTurnPlayer(), -1, true, -1, null, false);
				return;
			}
			break;
		case 7:
			if (inGame) {
				humanPlayers = 2;
				return;
			}
			break;
		case 8:
			if ((debugFlags & 0x10) == 0) {
				debugFlags |= 0x10;
				return;
			}
			debugFlags &= ~0x10;
			return;
		case 9:
			Profile.loggedIn = false;
			Profile.displayName = new String("Player");
			Profile.loginName = new String("Player");
			Storage.save();
			return;
		case 10:
			stepShot = !stepShot;
			stepAdvance = false;
			break;
		case 11:
			if (mode == 1 && gameType == 0 && EventQueue.getTurn() != null) {
				SaveData.save(ballsA, EventQueue.getTurnPlayer(), scoreCounters, potCounters, cueZone, EventQueue.getTurn(), targetMask, gameMode);
			}
			Storage.save();
			return;
		case 12:
			SaveData.credits += 100;
			return;
		case 13:
			if (inGame) {
				debugFlags = 1;
				cheatMode = 13;
				setGameState(8);
				return;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Records a press unless suspended, starting, locked or paused. Soft keys set flags; other
	 * codes set their bit in keysHeld and keysLatched, with 48..57 being the standard number key
	 * codes. The left soft key pauses only when no menu or message is open and timers[0] is 0. On
	 * the menu screens the code, remapped for -1..-5, goes to menuKey.
	 */
	public final void keyPressed(int keyCode) {
		if (BaseCanvas.suspended) {
			return;
		}
		if (mode != 15 && !inputLocked && !WCP2008.paused) {
			keyDown = true;
			timers[3] = 0;
			pendingKey = keyCode;
			switch (keyCode) {
			case -7:
				if (mode == 1 || messageShowing) {
					if (gameState == 5 && !messageShowing && EventQueue.getTurnPlayer() >= humanPlayers) {
						skipRequested = true;
					}
					rightSoftPressed = true;
				}
				keyCode = -7;
				break;
			case -6:
				if (mode == 1 || messageShowing) {
					if (menuState != 0 && !messageShowing && timers[0] == 0) {
						pauseRequested = true;
					} else {
						leftSoftPressed = true;
					}
					keyCode = -6;
				}
				break;
			case -5:
				keysHeld |= 0x20;
				keysLatched |= 0x20;
				keyCode = 8;
				break;
			case -4:
				keysHeld |= 0x4000;
				keysLatched |= 0x4000;
				keyCode = 5;
				break;
			case -3:
				keysHeld |= 0x2000;
				keysLatched |= 0x2000;
				keyCode = 2;
				break;
			case -2:
				keysHeld |= 0x1000;
				keysLatched |= 0x1000;
				keyCode = 6;
				break;
			case -1:
				keysHeld |= 0x800;
				keysLatched |= 0x800;
				keyCode = 1;
				break;
			case 9:
			case 35:
				keysHeld |= 0x10000;
				keysLatched |= 0x10000;
				break;
			case 10:
			case 42:
				keysHeld |= 0x20000;
				keysLatched |= 0x20000;
				break;
			case 11:
				keysHeld |= 0x40000;
				keysLatched |= 0x40000;
				break;
			case 12:
				keysHeld |= 0x80000;
				keysLatched |= 0x80000;
				break;
			case 48:
				keysHeld |= 0x400;
				keysLatched |= 0x400;
				break;
			case 49:
				keysHeld |= 0x40;
				keysLatched |= 0x40;
				break;
			case 50:
				keysHeld |= 2;
				keysLatched |= 2;
				break;
			case 51:
				keysHeld |= 0x80;
				keysLatched |= 0x80;
				break;
			case 52:
				keysHeld |= 8;
				keysLatched |= 8;
				break;
			case 53:
				keysHeld |= 0x20;
				keysLatched |= 0x20;
				break;
			case 54:
				keysHeld |= 0x10;
				keysLatched |= 0x10;
				break;
			case 55:
				keysHeld |= 0x100;
				keysLatched |= 0x100;
				break;
			case 56:
				keysHeld |= 4;
				keysLatched |= 4;
				break;
			case 57:
				keysHeld |= 0x200;
				keysLatched |= 0x200;
				break;
			default:
				break;
			}
			if (mode == 0) {
				menuKey = keyCode;
			}
		}
	}

	/**
	 * While suspended, only releasing 5 resumes. Otherwise the key's held bit is cleared, and
	 * keysLatched keeps the press until updateKeys.
	 */
	public final void keyReleased(int keyCode) {
		if (BaseCanvas.suspended) {
			if (keyCode == 53) {
				BaseCanvas.suspended = false;
				showNotify();
			}
			return;
		}
		keyDown = false;
		switch (keyCode) {
		case -5:
		case 53:
			keysHeld &= ~0x20;
			return;
		case -4:
			keysHeld &= ~0x4000;
			return;
		case -3:
			keysHeld &= ~0x2000;
			return;
		case -2:
			keysHeld &= ~0x1000;
			return;
		case -1:
			keysHeld &= ~0x800;
			return;
		case 9:
		case 35:
			keysHeld &= ~0x10000;
			return;
		case 10:
		case 42:
			keysHeld &= ~0x20000;
			return;
		case 11:
			keysHeld &= ~0x40000;
			return;
		case 12:
			keysHeld &= ~0x80000;
			break;
		case 48:
			keysHeld &= ~0x400;
			return;
		case 49:
			keysHeld &= ~0x40;
			return;
		case 50:
			keysHeld &= ~2;
			return;
		case 51:
			keysHeld &= ~0x80;
			return;
		case 52:
			keysHeld &= ~8;
			return;
		case 54:
			keysHeld &= ~0x10;
			return;
		case 55:
			keysHeld &= ~0x100;
			return;
		case 56:
			keysHeld &= ~4;
			return;
		case 57:
			keysHeld &= ~0x200;
			return;
		default:
			break;
		}
	}

	/**
	 * Turns key bits into hold counters and first-frame hits. Counters grow by 5 × frameDelta /
	 * 100 per frame, at least 1 (2 at 50 ms), and are capped at 100. Slots 16..19 are keys 4, 2, 6
	 * and 8, each also set by one negative code. Slot 0 is fire or 5, 1..4 are keys 1, 3, 7 and 9,
	 * 5 is pound, 6 is star and 7 is key 0. Any held key resets the idle timer.
	 */
	private static final void updateKeys() {
		timers[3] += frameDelta;
		for (int i = 19; i >= 0; i--) {
			keyPrev[i] = keyHold[i];
		}
		int frame_rate;
		if ((frame_rate = 5 * frameDelta / 100) < 1) {
			frame_rate = 1;
		}
		if ((keysHeld & 8) == 0 && (keysHeld & 0x2000) == 0 && (keysLatched & 8) == 0 && (keysLatched & 0x2000) == 0) {
			keyHold[16] = 0;
		} else {
			keyHold[16] += frame_rate;
		}
		if ((keysHeld & 0x10) == 0 && (keysHeld & 0x4000) == 0 && (keysLatched & 0x10) == 0 && (keysLatched & 0x4000) == 0) {
			keyHold[18] = 0;
		} else {
			keyHold[18] += frame_rate;
		}
		if ((keysHeld & 2) == 0 && (keysHeld & 0x800) == 0 && (keysLatched & 2) == 0 && (keysLatched & 0x800) == 0) {
			keyHold[17] = 0;
		} else {
			keyHold[17] += frame_rate;
		}
		if ((keysHeld & 4) == 0 && (keysHeld & 0x1000) == 0 && (keysLatched & 4) == 0 && (keysLatched & 0x1000) == 0) {
			keyHold[19] = 0;
		} else {
			keyHold[19] += frame_rate;
		}
		if ((keysHeld & 0x20) == 0 && (keysLatched & 0x20) == 0) {
			keyHold[0] = 0;
		} else {
			keyHold[0] += frame_rate;
		}
		if ((keysHeld & 0x40) == 0 && (keysLatched & 0x40) == 0) {
			keyHold[1] = 0;
		} else {
			keyHold[1] += frame_rate;
		}
		if ((keysHeld & 0x80) == 0 && (keysLatched & 0x80) == 0) {
			keyHold[2] = 0;
		} else {
			keyHold[2] += frame_rate;
		}
		if ((keysHeld & 0x100) == 0 && (keysLatched & 0x100) == 0) {
			keyHold[3] = 0;
		} else {
			keyHold[3] += frame_rate;
		}
		if ((keysHeld & 0x200) == 0 && (keysLatched & 0x200) == 0) {
			keyHold[4] = 0;
		} else {
			keyHold[4] += frame_rate;
		}
		if ((keysHeld & 0x10000) == 0 && (keysLatched & 0x10000) == 0) {
			keyHold[5] = 0;
		} else {
			keyHold[5] += frame_rate;
		}
		if ((keysHeld & 0x20000) == 0 && (keysLatched & 0x20000) == 0) {
			keyHold[6] = 0;
		} else {
			keyHold[6] += frame_rate;
		}
		if ((keysHeld & 0x400) == 0 && (keysLatched & 0x400) == 0) {
			keyHold[7] = 0;
		} else {
			keyHold[7] += frame_rate;
		}
		for (int i = 19; i >= 0; i--) {
			if (keyHold[i] != 0 && keyPrev[i] == 0) {
				keyHit[i] = keyHold[i];
			} else {
				keyHit[i] = 0;
			}
			if (keyHold[i] != 0) {
				if (keyHold[i] > 100) {
					keyHold[i] = 100;
				}
				timers[3] = 0;
			}
		}
		keysLatched = 0;
	}

	/**
	 * Applies this frame's input to the play state. A computer's aiming turn shoots at once.
	 */
	private static final void updateGameInput() {
		int action = readActionKey();
		boolean computer = EventQueue.getTurnPlayer() >= humanPlayers;
		switch (gameState) {
		case 0: {
			if (computer) {
				takeShot();
				return;
			}
			int oldAngle = aimAngle;
			// Keys 4 and 6 turn the aim by their hold counters, and keys 7 and 9 by half as much
			// for fine aim. Any change marks the preview stale.
			aimAngle += keyHold[16] - keyHold[18];
			aimAngle += keyHold[3] - keyHold[4] >> 1;
			if (oldAngle != aimAngle) {
				previewDirty = true;
			}
			// Fire goes to preset power with aim assist on, else straight to the meter. Star
			// enters spin, key 0 aims at the next target, and the right soft key labelled 9 with
			// ball in hand enters placement.
			if (action == 1) {
				if (Settings.aimAssist) {
					setGameState(7);
				} else {
					setGameState(3);
				}
			} else if (action == 2) {
				setGameState(1);
			} else if (action == 4) {
				if (gameMode == 122) {
					aimAtBall(-1);
				} else {
					aimAtBall(nextTargetBall());
				}
				previewDirty = true;
			}
			if (action == -1 && cueZone != 2 && TextRenderer.rightSoftKey == 9) {
				setGameState(6);
				return;
			}
			break;
		}
		case 1: {
			if (keyHold[16] != 0) {
				// Spin moves 8 units per hold count. 589824 is 768 squared, so when the point
				// leaves the circle of radius 768 the other component is recomputed through
				// FixedMath.sqrt to put it back on the circle, keeping its sign.
				spinX -= keyHold[16] << 3;
				if (spinX < -768) {
					spinX = -768;
				}
				if (FixedMath.sqrt(spinX * spinX + spinY * spinY >> 8) > 768) {
					int sign;
					if (spinY < 0) {
						sign = -1;
					} else {
						sign = 1;
					}
					spinY = sign * FixedMath.sqrt(589824 - spinX * spinX >> 8);
				}
			}
			if (keyHold[18] != 0) {
				spinX += keyHold[18] << 3;
				if (spinX > 768) {
					spinX = 768;
				}
				if (FixedMath.sqrt(spinX * spinX + spinY * spinY >> 8) > 768) {
					int sign;
					if (spinY < 0) {
						sign = -1;
					} else {
						sign = 1;
					}
					spinY = sign * FixedMath.sqrt(589824 - spinX * spinX >> 8);
				}
			}
			if (keyHold[19] != 0) {
				spinY -= keyHold[19] << 3;
				if (spinY < -768) {
					spinY = -768;
				}
				if (FixedMath.sqrt(spinX * spinX + spinY * spinY >> 8) > 768) {
					int sign;
					if (spinX < 0) {
						sign = -1;
					} else {
						sign = 1;
					}
					spinX = sign * FixedMath.sqrt(589824 - spinY * spinY >> 8);
				}
			}
			if (keyHold[17] != 0) {
				spinY += keyHold[17] << 3;
				if (spinY > 768) {
					spinY = 768;
				}
				if (FixedMath.sqrt(spinX * spinX + spinY * spinY >> 8) > 768) {
					int sign;
					if (spinX < 0) {
						sign = -1;
					} else {
						sign = 1;
					}
					spinX = sign * FixedMath.sqrt(589824 - spinY * spinY >> 8);
				}
			}
			// Key 0 toggles cue elevation between 0 and 6.
			if (keyHit[7] != 0) {
				if (cueElevation == 0) {
					cueElevation = 6;
				} else {
					cueElevation = 0;
				}
			}
			if (action == 1) {
				if (Settings.aimAssist) {
					setGameState(7);
					return;
				}
				setGameState(3);
				return;
			}
			if (action != -1 && action != 2) {
				break;
			}
			spinY = 0;
			spinX = 0;
			setGameState(0);
			return;
		}
		case 3:
			if (action == 1 && power > 0) {
				takeShot();
				return;
			}
			// The meter sweeps 0..1500 in 2 seconds (power = powerTimer × 1500 / 2000, so 1000 ms
			// gives 750) and reverses at 16 and 1500. Fire with power above 0 shoots; the right
			// soft key backs out.
			if (powerDirection > 0) {
				powerTimer += frameDelta;
			} else {
				powerTimer -= frameDelta;
			}
			power = powerTimer * 1500 / 2000;
			if (power > 1500 || power < 16) {
				if (power > 1500) {
					power = 1500;
				} else if (power < 16) {
					power = 16;
				}
				powerDirection *= -1;
			}
			powerBarHeight = hudImages[5].getHeight() * power / 1500;
			if (action == -1) {
				if (Settings.aimAssist) {
					setGameState(7);
					return;
				}
				setGameState(0);
				return;
			}
			break;
		case 5:
			stepAdvance = false;
			if (action == 1) {
				stepAdvance = true;
				return;
			}
			break;
		case 6: {
			if (computer) {
				setGameState(0);
				return;
			}
			// Moves the cue ball 425 units per frame while 4, 6, 8 or 2 is held, then clamps it.
			// Fire is accepted only where the ball touches no other ball.
			Position temp_move = ballsA[0].pos;
			int displace_x = 0;
			int displace_y = 0;
			boolean moved = false;
			if (keyHold[16] != 0) {
				displace_x = 425;
				moved = true;
			}
			if (keyHold[18] != 0) {
				displace_x = -425;
				moved = true;
			}
			if (keyHold[19] != 0) {
				displace_y = -425;
				moved = true;
			}
			if (keyHold[17] != 0) {
				displace_y = 425;
				moved = true;
			}
			if (moved) {
				ballsA[0].setPosition(temp_move.x + displace_x, temp_move.y + displace_y, temp_move.z);
				clampCuePosition();
			}
			if (action == 1 && isBallClear(0)) {
				setGameState(0);
				return;
			}
			break;
		}
		case 7: {
			// Keys 8 and 2 lower and raise the preset by their hold counts, within 16..1500. Fire
			// confirms and starts the meter; the right soft key returns to aiming.
			int oldPreset = presetPower;
			if (keyHold[19] != 0) {
				presetPower -= keyHold[19];
			}
			if (keyHold[17] != 0) {
				presetPower += keyHold[17];
			}
			if (oldPreset != presetPower) {
				previewDirty = true;
				if (presetPower > 1500) {
					presetPower = 1500;
				}
				if (presetPower < 16) {
					presetPower = 16;
				}
			}
			power = presetPower;
			powerBarHeight = hudImages[5].getHeight() * power / 1500;
			presetBarHeight = powerBarHeight;
			if (action == 1 && power > 0) {
				presetPower = power;
				setGameState(3);
			}
			if (action < 0) {
				setGameState(0);
				return;
			}
			break;
		}
		case 8:
			// Cheat screens: 1 forces a win (key 2) or a loss (key 8) of the current lag, frame or
			// challenge, 2 edits ball positions, 3 adjusts player 0's score, 5 tunes tableDims and
			// rebuilds the cushions, and 13 plays tracks.
			switch (cheatMode) {
			case 1:
				if ((keysHeld & 2) != 0) {
					if (gameType == 2) {
						if (EventQueue.getChallengeIndex() < 6) {
							EventQueue.peekCurrent().addFlag(2097152);
							EventQueue.peekCurrent().finish();
						} else {
							if (Profile.getChallengeMedal(EventQueue.getChallengeIndex()) != 2) {
								challengeScore.setValue(ChallengeData.targets[EventQueue.getChallengeIndex()][Profile.getChallengeMedal(EventQueue.getChallengeIndex()) + 1]);
							} else {
								challengeScore.setValue(ChallengeData.targets[EventQueue.getChallengeIndex()][Profile.getChallengeMedal(EventQueue.getChallengeIndex())]);
							}
							countdown.setValue(0);
							EventQueue.peekCurrent().finish();
						}
					} else if (gameType == 3) {
						if (Profile.getSurvivalMedal() != 2) {
							challengeScore.setValue(ChallengeData.survivalTargets[Profile.getSurvivalMedal() + 1]);
						} else {
							challengeScore.setValue(ChallengeData.survivalTargets[Profile.getSurvivalMedal()]);
						}
						countdown.setValue(0);
						EventQueue.peekCurrent().finish();
					} else if (EventQueue.getLag() != null) {
						EventQueue.setLagWinner(0);
					} else {
						EventQueue.initialize();
						EventQueue.setFrameWinner(0);
					}
					setGameState(savedGameState);
					cheatMode = -1;
				}
				if ((keysHeld & 4) != 0) {
					if (gameType != 2 && gameType != 3) {
						if (EventQueue.getLag() != null) {
							EventQueue.setLagWinner(1);
						} else {
							EventQueue.initialize();
							EventQueue.setFrameWinner(1);
						}
					} else {
						countdown.setValue(0);
						EventQueue.peekCurrent().finish();
					}
					setGameState(savedGameState);
					cheatMode = -1;
					return;
				}
				break;
			case 2:
				if (action == 1) {
					selectedBall++;
					if (selectedBall >= ballCount) {
						selectedBall = 0;
					}
				}
				if (action == -1) {
					selectedBall--;
					if (selectedBall < 0) {
						selectedBall = ballCount - 1;
					}
				}
				if ((keysHeld & 8) != 0) {
					nudgeBall(selectedBall, 1);
				}
				if ((keysHeld & 2) != 0) {
					nudgeBall(selectedBall, 2);
				}
				if ((keysHeld & 0x10) != 0) {
					nudgeBall(selectedBall, 3);
				}
				if ((keysHeld & 4) != 0) {
					nudgeBall(selectedBall, 4);
					return;
				}
				break;
			case 3:
				if ((keysHeld & 2) != 0) {
					scoreCounters[0].add(5);
				}
				if ((keysHeld & 4) != 0) {
					scoreCounters[0].add(-5);
					return;
				}
				break;
			case 5: {
				boolean changed = false;
				if (keyHit[0] != 0) {
					tuningIndex++;
					if (tuningIndex >= 9) {
						tuningIndex = 0;
					}
				}
				if ((keysHeld & 2) != 0) {
					tableDims[tuningIndex] += 16;
					changed = true;
				}
				if ((keysHeld & 4) != 0) {
					tableDims[tuningIndex] -= 16;
					changed = true;
				}
				if (changed) {
					buildCushions();
					return;
				}
				break;
			}
			case 13:
				if (keyHit[16] != 0) {
					debugFlags--;
				}
				if (keyHit[18] != 0) {
					debugFlags++;
				}
				if (debugFlags < 1) {
					debugFlags = 23;
				}
				if (debugFlags > 23) {
					debugFlags = 1;
				}
				if (keyHit[0] != 0) {
					playTrack(debugFlags, 0);
				}
				break;
			default:
				break;
			}
			return;
		case 9:
			// Ball selection: keys 2 and 8 step through balls still on the table, skipping the 8
			// (or the 9 in nine-ball, where the range is 1..8). Key 9, fire or the right soft key
			// returns to aiming.
			if (action != -1 && action != 1) {
				int lastBall = 15;
				int skipBall = 8;
				if (gameMode == 122) {
					skipBall = 9;
					lastBall = 8;
				}
				if (keyHit[17] != 0) {
					selectedBall--;
					if (selectedBall < 1) {
						selectedBall = lastBall;
					}
					while ((ballsA[selectedBall].state & 6) != 0 || selectedBall == skipBall) {
						selectedBall--;
						if (selectedBall < 1) {
							selectedBall = lastBall;
						}
					}
				} else if (keyHit[19] != 0) {
					selectedBall++;
					if (selectedBall > lastBall) {
						selectedBall = 1;
					}
					while ((ballsA[selectedBall].state & 6) != 0 || selectedBall == skipBall) {
						selectedBall++;
						if (selectedBall > lastBall) {
							selectedBall = 1;
						}
					}
				}
				if (keyHold[4] != 0) {
					setGameState(0);
					return;
				}
				aimAtBall(selectedBall);
				break;
			}
			setGameState(0);
			return;
		default:
			break;
		}
	}

	/**
	 * Order per frame: input first, then counters. An open pop-up menu takes the rest of the
	 * frame, then a queued message other than type 28. Only otherwise do events and play input
	 * run, followed by the preview when aim assist is on.
	 */
	private static final void updateGame() {
		updateKeys();
		updateCounters();
		if (menuState == 0) {
			updateMenu();
			return;
		}
		if (messageCount != 0 && messageTypes[0] != 28) {
			updateMessages();
			return;
		}
		updateEvent();
		updateGameInput();
		if (Settings.aimAssist) {
			updatePreview();
		}
	}

	/**
	 * Dispatches the current event entry by its top five flag bits: 0x80000000 game, 0x08000000
	 * lag, 0x10000000 turn and shot, 0x20000000 frame, 0x40000000 match. An entry locked with
	 * 32768 is skipped for the frame.
	 */
	private static final void updateEvent() {
		QueueEntry actual_queue;
		if ((actual_queue = EventQueue.currentEvent()).isLocked(32768)) {
			return;
		}
		switch (actual_queue.flags & 0xf8000000) {
		case -2147483648:
			handleGameEvent(actual_queue);
			return;
		case 134217728:
			handleBreakEvent(actual_queue);
			break;
		case 268435456:
			handleShotEvent(actual_queue);
			return;
		case 536870912:
			handleFrameEvent(actual_queue);
			return;
		case 1073741824:
			handleMatchEvent(actual_queue);
			return;
		default:
			break;
		}
	}

	/**
	 * Each handler below works in phases. Before isStarted it does its one-time setup (guarded by
	 * isDone bits) and creates the child entry; at isEnding it reports and closes. A phase only
	 * advances while lock 8192 is free, and messages and menus opened with that state hold the
	 * lock until dismissed, so play waits for the player.
	 */
	private static final void handleGameEvent(QueueEntry actual_queue) {
		switch (EventQueue.getGameType()) {
		case 0:
			handleLeagueGame(actual_queue);
			return;
		case 1:
			handleQuickGame(actual_queue);
			return;
		case 2:
			handleChallengeGame(actual_queue);
			return;
		case 3:
			handleSurvivalGame(actual_queue);
			break;
		default:
			break;
		}
	}

	/**
	 * League game. It starts from a cue-only table and the first match. Between matches it shows
	 * table menu 28 once and creates the next match from the round's stored result. At the end it
	 * reports with text 207 (flag 0x200000, with track 23) or 242, clears the save and the league,
	 * and opens the loading menu.
	 */
	private static final void handleLeagueGame(QueueEntry actual_queue) {
		if (!actual_queue.isStarted()) {
			if (!actual_queue.isDone(32)) {
				actual_queue.setDone(32);
				setupCueOnly();
			}
			if (!actual_queue.isLocked(8192)) {
				EventQueue.peekCurrent().setNext(EventQueue.createMatch(playerFaces[0], playerFaces[1], framesInMatch));
				actual_queue.nextPhase();
			}
		} else if (!actual_queue.isEnding()) {
			if (!actual_queue.isLocked(2048) && !actual_queue.isDone(8)) {
				actual_queue.setDone(8);
				openMenu(28, true, actual_queue, 8192);
			}
			if (!actual_queue.isLocked(8192)) {
				MatchResult result = League.getResult(League.round(), 0);
				playerFaces[0] = result.players[0];
				playerFaces[1] = result.players[1];
				EventQueue.peekCurrent().setNext(EventQueue.createMatch(playerFaces[0], playerFaces[1], framesInMatch));
				actual_queue.endPhase();
			}
		}
		if (actual_queue.isEnding()) {
			if (!actual_queue.isLocked(4096) && !actual_queue.isDone(16)) {
				actual_queue.setDone(16);
				if ((actual_queue.flags & 0x200000) != 0) {
					showMessage(TextRenderer.formatNumbers(207, new int[] { gameMode }), 1, 0, -1, true, 8192, actual_queue, false);
					playTrack(23, 0);
				} else {
					showMessage(TextRenderer.formatNumbers(242, new int[] { gameMode }), 1, 0, -1, true, 8192, actual_queue, false);
				}
			}
			if (!actual_queue.isLocked(8192)) {
				SaveData.clear();
				League.clear();
				showLoadingMenu(19);
			}
		}
	}

	/**
	 * Quick game: a single one-frame match, then back to the menus through the loading menu.
	 */
	private static final void handleQuickGame(QueueEntry actual_queue) {
		if (!actual_queue.isStarted()) {
			if (!actual_queue.isDone(32)) {
				actual_queue.setDone(32);
				setupCueOnly();
			}
			if (!actual_queue.isLocked(8192)) {
				EventQueue.peekCurrent().setNext(EventQueue.createMatch(playerFaces[0], playerFaces[1], 1));
				actual_queue.nextPhase();
			}
		}
		if (actual_queue.isEnding() && !actual_queue.isLocked(8192)) {
			showLoadingMenu(5);
		}
	}

	/**
	 * Challenge game. It loads the challenge, waits for the countdown or a skip, then creates the
	 * turn and starts the time limit if there is one. Challenges below 6 report pass or fail,
	 * unlocking the next on a pass and restarting at once on a fail. Later ones turn remaining
	 * seconds into points (10 each), record score and medal, and may submit online.
	 */
	private static final void handleChallengeGame(QueueEntry actual_queue) {
		if (!actual_queue.isStarted()) {
			if (!actual_queue.isDone(32)) {
				actual_queue.setDone(32);
				comboCount = 0;
				loadChallenge(actual_queue);
			}
			if (!actual_queue.isLocked(8192)) {
				if (countdownActive) {
					timers[10] += frameDelta;
					// Counts whole seconds: each time timers[10] passes 1000 it loses 1000 and the
					// countdown loses one.
					if (timers[10] > 1000) {
						timers[10] -= 1000;
						countdown.add(-1);
					}
					if (countdown.value <= 0) {
						countdownActive = false;
					}
				}
				if (!countdownActive || skipRequested) {
					skipRequested = false;
					actual_queue.setNext(EventQueue.createTurn(0));
					actual_queue.nextPhase();
					challengeScore.reset();
					if (ChallengeData.timeLimits[EventQueue.getChallengeIndex()] != -1) {
						countdownActive = true;
						countdown.setValue(ChallengeData.timeLimits[EventQueue.getChallengeIndex()]);
						countdown.setFlash(2, 10);
					} else {
						countdownActive = false;
					}
				}
			}
		}
		if (actual_queue.isEnding()) {
			if (EventQueue.getChallengeIndex() < 6) {
				if (!actual_queue.isDone(32)) {
					actual_queue.setDone(32);
					if ((actual_queue.flags & 0x200000) != 0) {
						showMessage(TextRenderer.getText(245), 0, 0, -1, true, 8192, actual_queue, false);
						if (Profile.getChallengeMedal(EventQueue.getChallengeIndex() + 1) == -2) {
							Profile.setChallengeMedal(EventQueue.getChallengeIndex() + 1, -1);
							showMessage(TextRenderer.getText(243), 0, 0, -1, true, 8192, actual_queue, false);
						}
					} else {
						showMessage(TextRenderer.getText(194), 0, 0, -1, true, 8192, actual_queue, false);
					}
				}
			} else {
				if (!actual_queue.isDone(16)) {
					actual_queue.setDone(16);
					challengeScore.add(countdown.value * 10);
					countdown.add(-countdown.value);
				}
				if (!actual_queue.isDone(32)) {
					actual_queue.setDone(32);
					int oldMedal = Profile.getChallengeMedal(EventQueue.getChallengeIndex());
					Profile.setChallengeScore(EventQueue.getChallengeIndex(), challengeScore.value);
					if (Profile.getChallengeMedal(EventQueue.getChallengeIndex()) > -1 && Profile.getChallengeMedal(EventQueue.getChallengeIndex()) > oldMedal) {
						showMessage(TextRenderer.formatNumbers(247, new int[] { Profile.getChallengeMedal(EventQueue.getChallengeIndex()) + 125 }), 0, 0, -1, true, 10240,
								actual_queue, false);
						if (EventQueue.getChallengeIndex() < 12 && Profile.getChallengeMedal(EventQueue.getChallengeIndex() + 1) == -2) {
							Profile.setChallengeMedal(EventQueue.getChallengeIndex() + 1, -1);
						}
					}
				}
				if (WCP2008.operator != 0 && !actual_queue.isLocked(2048) && !actual_queue.isDone(8)) {
					actual_queue.setDone(8);
					if (Profile.isOnline()) {
						if (WCP2008.operator == 354) {
							openMenu(25, true, actual_queue, 8192);
						} else if (WCP2008.operator != 0) {
							WCP2008.startRequest(1);
						}
					}
				}
			}
			if (!actual_queue.isLocked(8192)) {
				if (EventQueue.getChallengeIndex() < 6 && (actual_queue.flags & 0x200000) == 0) {
					EventQueue.setCurrent(EventQueue.createChallenge(EventQueue.getChallengeIndex()));
					return;
				}
				showLoadingMenu(8);
			}
		}
	}

	/**
	 * Survival. It starts with 60 seconds on a nine-ball table, and each finished frame adds 20
	 * seconds and moves to the next mode (see handleFrameEvent). At the end the score is recorded
	 * and a better medal is announced.
	 */
	private static final void handleSurvivalGame(QueueEntry actual_queue) {
		if (!actual_queue.isStarted()) {
			if (!actual_queue.isDone(32)) {
				actual_queue.setDone(32);
				comboCount = 0;
				countdownActive = true;
				gameMode = 122;
				countdown.setValue(60);
				countdown.setFlash(2, 10);
				challengeScore.reset();
				loadFaceImages();
				resetTable();
			}
			if (!actual_queue.isLocked(8192)) {
				EventQueue.peekCurrent().setNext(EventQueue.createFrame(0));
				actual_queue.nextPhase();
			}
		}
		if (actual_queue.isEnding()) {
			if (!actual_queue.isDone(32)) {
				actual_queue.setDone(32);
				int[] args = { Profile.getSurvivalMedal() };
				Profile.setSurvivalScore(challengeScore.value);
				if (Profile.getSurvivalMedal() > args[0]) {
					args[0] = Profile.getSurvivalMedal() + 125;
					showMessage(TextRenderer.formatNumbers(247, args), 0, 0, -1, true, 10240, actual_queue, false);
				}
			}
			if (!actual_queue.isLocked(2048) && !actual_queue.isDone(8)) {
				actual_queue.setDone(8);
				if (Profile.isOnline() && WCP2008.operator == 354) {
					openMenu(25, true, actual_queue, 8192);
				} else if (Profile.isOnline() && WCP2008.operator != 0) {
					showServerWait(1);
				}
			}
			if (!actual_queue.isLocked(8192)) {
				showLoadingMenu(8);
			}
		}
	}

	/**
	 * Match. It shows intro menu 24 and starts the lag. While the match runs, the next frame is
	 * queued to be broken by the player who did not break the last one. At the end the winner is
	 * shown.
	 */
	private static final void handleMatchEvent(QueueEntry actual_queue) {
		if (actual_queue.isLocked(32768)) {
			return;
		}
		if (!actual_queue.isStarted()) {
			if (!actual_queue.isDone(8)) {
				resetMatchScores();
				openMenu(24, true, actual_queue, 8192);
				actual_queue.setDone(8);
			}
			if (!actual_queue.isLocked(8192)) {
				setupCueOnly();
				actual_queue.setNext(EventQueue.createLag());
				actual_queue.nextPhase();
			}
		} else if (!actual_queue.isEnding()) {
			EventQueue.getMatch().setNext(EventQueue.createFrame(EventQueue.getFrameBreaker() ^ 1));
		}
		if (actual_queue.isEnding()) {
			if (!actual_queue.isDone(16)) {
				actual_queue.setDone(16);
				int winner;
				if ((winner = EventQueue.getMatchWinner()) < humanPlayers) {
					playTrack(19, 0);
				}
				showMessage(22, winner, -1, true, winner, 8192, actual_queue, false);
			}
			if (!actual_queue.isLocked(8192)) {
				// After the result, a quick game ends. A league game ends when player 1 has won
				// the match or the game entry carries 0x200000.
				if (EventQueue.getGameType() == 1 || EventQueue.getGameType() == 0 && (EventQueue.getMatchWinner() == 1 || (EventQueue.peekCurrent().flags & 0x200000) != 0)) {
					EventQueue.peekCurrent().finish();
				}
				actual_queue.close();
			}
		}
	}

	/**
	 * Frame. It racks and starts the breaker's first turn with flag 262144, and at the end clears
	 * the table. Survival queues another frame in the next mode (122 → 123 → 124 → 122) with 20
	 * more seconds. Other games record the frame and, unless the match is decided, show the frame
	 * score.
	 */
	private static final void handleFrameEvent(QueueEntry actual_queue) {
		if (actual_queue.isLocked(32768)) {
			return;
		}
		if (!actual_queue.isStarted()) {
			if (!actual_queue.isDone(32)) {
				resetTable();
				actual_queue.setDone(32);
			}
			if (!actual_queue.isLocked(8192)) {
				actual_queue.setNext(EventQueue.createTurn(EventQueue.getFrameBreaker()));
				EventQueue.getTurn().addFlag(262144);
				actual_queue.nextPhase();
			}
		}
		if (actual_queue.isEnding()) {
			if (!actual_queue.isDone(32)) {
				actual_queue.setDone(32);
				for (int i = 0; i < ballCount; i++) {
					ballsA[i].state |= 6;
					ballsA[i].setPosition(0, 0, 4250);
				}
				if (EventQueue.getGameType() == 3) {
					EventQueue.peekCurrent().setNext(EventQueue.createFrame(0));
					int nextMode;
					if ((nextMode = EventQueue.peekCurrent().getSlot(2) + 1) > 124) {
						nextMode = 122;
					}
					countdown.add(20);
					EventQueue.peekCurrent().setSlot(2, nextMode);
				} else {
					int winner = EventQueue.getFrameWinner();
					recordFrameWin();
					if (EventQueue.getMatchWinner() == -1) {
						String[] names = { getPlayerName(playerFaces[winner]) };
						showMessage(new StringBuffer().append(TextRenderer.formatStrings(241, names)).append("\n").append(getPlayerName(playerFaces[0])).append(": ")
								.append(frameScores[0]).append("\n").append(getPlayerName(playerFaces[1])).append(": ").append(frameScores[1]).toString(), 0, 0, -1,
								true, 8192, actual_queue, false);
						if (winner < humanPlayers) {
							playTrack(18, 0);
						}
					}
				}
			}
			if (!actual_queue.isLocked(8192)) {
				if (EventQueue.getMatchWinner() != -1) {
					EventQueue.getMatch().finish();
				}
				actual_queue.close();
			}
		}
	}

	/**
	 * Handles both parts of a turn. The 0x100000 entry is the aiming turn: it offers the options
	 * set by processShotResult, announces the turn and group, then gives control to the player.
	 * The 0x200000 entry is the shot: it is simulated once, replayed step by step, copied into
	 * ballsA and judged before the next turn starts.
	 */
	private static final void handleShotEvent(QueueEntry actual_queue) {
		if ((actual_queue.flags & 0x100000) != 0) {
			if (!actual_queue.isStarted()) {
				TableView.onTurnEvent(actual_queue);
				if (!actual_queue.isDone(8)) {
					actual_queue.setDone(8);
					// Options from slot 2 are offered only to humans and are cleared after use.
					if (actual_queue.getSlot(2) != 0 && EventQueue.getTurnPlayer() < humanPlayers) {
						if ((actual_queue.getSlot(2) & 0x40000) != 0) {
							if (EventQueue.getGameMode() == 124) {
								openMenu(34, true, actual_queue, 24576);
							} else if ((actual_queue.getSlot(2) & 0x10000) != 0) {
								openMenu(38, true, actual_queue, 24576);
							} else {
								openMenu(35, true, actual_queue, 24576);
							}
						} else if (EventQueue.getGameMode() == 124) {
							openMenu(33, true, actual_queue, 24576);
						}
					}
					actual_queue.setSlot(2, 0);
				}
				if (!actual_queue.isLocked(16384) && !actual_queue.isDone(32)) {
					actual_queue.setDone(32);
					if ((EventQueue.isTurnPassed() || EventQueue.isBreak()) && EventQueue.getGameType() != 3) {
						showMessage(7, EventQueue.getTurnPlayer(), 3000, true, -1, 8192, actual_queue, false);
						actual_queue.clearFlag(524288);
						skipRequested = false;
					}
					if ((actual_queue.flags & 0x200) != 0) {
						actual_queue.clearFlag(512);
						announceGroup(targetMask & 0x60000000);
					}
					showHint(-1);
				}
				// Once the messages are gone, the play state is set, a potted cue ball is
				// respotted and the per-turn flags are cleared.
				if (!actual_queue.isLocked(8192)) {
					endTurn();
					if (EventQueue.isCuePotted()) {
						respotBall(0);
					}
					actual_queue.clearFlag(255583);
					actual_queue.nextPhase();
				}
			}
			if (!actual_queue.isEnding()) {
				// A running countdown ends the game when it reaches 0; otherwise it loses one
				// second per 1000 ms.
				if (countdownActive) {
					if (countdown.value <= 0) {
						countdown.setValue(0);
						showMessage(20, -1, -1, true, 0, 8192, EventQueue.peekCurrent(), false);
						EventQueue.peekCurrent().finish();
					} else {
						timers[10] += frameDelta;
						if (timers[10] > 1000) {
							timers[10] -= 1000;
							countdown.add(-1);
						}
					}
				}
				if (gameState != 6) {
					updateAimPreview();
				}
			}
			if (actual_queue.isEnding()) {
				EventQueue.endTurn();
			}
		}
		if ((actual_queue.flags & 0x200000) != 0) {
			if (!actual_queue.isStarted()) {
				if (!actual_queue.isDone(32)) {
					simulateShot(actual_queue);
				}
				TableView.onShotEvent(actual_queue);
				if (!actual_queue.isLocked(8192)) {
					actual_queue.nextPhase();
					setGameState(5);
				}
			} else if (!actual_queue.isEnding()) {
				if (!actual_queue.isLocked(16384) && (!stepShot || stepAdvance)) {
					TableView.stepReplay();
					releasePendingPoints(TableView.simTime);
				}
				// When the replay is done and nothing holds the entry (8192 or 256), the simulated
				// result becomes the table.
				if (!actual_queue.isLocked(8192) && !actual_queue.isLocked(256)) {
					for (int i = ballCount - 1; i >= 0; i--) {
						ballsA[i].state = ballsC[i].state;
						ballsA[i].pos.x = ballsC[i].pos.x;
						ballsA[i].pos.y = ballsC[i].pos.y;
						ballsA[i].pos.z = ballsC[i].pos.z;
						if (ballsA[i].type == 1) {
							ballsA[i].updateSprite();
						}
					}
					actual_queue.finish();
					processShotResult(actual_queue);
				}
			}
			if (actual_queue.isEnding() && !actual_queue.isLocked(8192)) {
				// A foul ends challenge and survival games and zeroes the countdown.
				if ((EventQueue.getGameType() == 2 || EventQueue.getGameType() == 3) && EventQueue.isFoul()) {
					EventQueue.peekCurrent().finish();
					countdown.setValue(0);
				}
				EventQueue.startTurn(EventQueue.getTurnPlayer());
			}
		}
	}

	/**
	 * Lag. Player 0 starts on a cue-only table. At the end the winner is announced and breaks the
	 * first frame.
	 */
	private static final void handleBreakEvent(QueueEntry actual_queue) {
		if (!actual_queue.isStarted()) {
			if (!actual_queue.isDone(32)) {
				actual_queue.setDone(32);
				setupCueOnly();
				showMessage(TextRenderer.getText(238), 23, EventQueue.getTurnPlayer(), -1, true, 8192, actual_queue, false);
				showHelp(10, actual_queue, 8192, false);
			}
			if (!actual_queue.isLocked(8192)) {
				EventQueue.startTurn(0);
				setupCueOnly();
				actual_queue.nextPhase();
			}
		}
		if (actual_queue.isEnding()) {
			if (!actual_queue.isDone(32)) {
				actual_queue.setDone(32);
				showMessage(TextRenderer.formatStrings(237, new String[] { getPlayerName(playerFaces[EventQueue.getLagWinner()]) }), 23,
						EventQueue.getTurnPlayer(), -1, true, -1, null, false);
			}
			if (!actual_queue.isLocked(8192)) {
				EventQueue.getMatch().setNext(EventQueue.createFrame(EventQueue.getLagWinner()));
			}
		}
	}

	private static void showMessage(int type, int player, int timeout, boolean framed, int param, int eventState, QueueEntry event, boolean urgent) {
		showMessage(messageText(type, param), type, player, timeout, framed, eventState, event, urgent);
	}

	/**
	 * Queues a message, dropping it when five are already queued. urgent puts it at the front and
	 * shifts the rest back. The front message is laid out and its event locked. Queuing a result
	 * message (27, 26 or 4) while a wait message (24) is queued closes the front message.
	 */
	public static final void showMessage(String text, int type, int player, int timeout, boolean framed, int eventState, QueueEntry event, boolean urgent) {
		if (messageCount >= 5) {
			return;
		}
		int messageDestination = messageCount;
		// urgent messages go to the front of the queue
		if (messageCount > 0 && urgent) {
			for (int i = messageCount; i > 0; i--) {
				if (i != 5) {
					messageTexts[i] = messageTexts[i - 1];
					messageTypes[i] = messageTypes[i - 1];
					messagePlayers[i] = messagePlayers[i - 1];
					messageEvents[i] = messageEvents[i - 1];
					messageEventStates[i] = messageEventStates[i - 1];
					messageFramed[i] = messageFramed[i - 1];
					messageExtra[i] = messageExtra[i - 1];
					messageTimeouts[i] = messageTimeouts[i - 1];
				}
			}
			messageDestination = 0;
		}
		messageTexts[messageDestination] = text;
		messageTypes[messageDestination] = type;
		messagePlayers[messageDestination] = player;
		messageFramed[messageDestination] = framed;
		messageTimeouts[messageDestination] = timeout;
		messageEvents[messageDestination] = event;
		messageEventStates[messageDestination] = eventState;
		if (messageDestination == 0) {
			messageKeyLock = true;
			timers[5] = 0;
			layoutMessage();
		}
		messageCount++;
		messageShowing = true;
		messageAutoClose = false;
		if ((type == 27 || type == 26 || type == 4) && hasMessage(24, -1)) {
			dismissMessage();
		}
		updateSoftKeys();
	}

	/**
	 * Builds the text for numbered message types, using param as a player, a text offset or a
	 * number. Unknown types show text 0 followed by the type.
	 */
	private static final String messageText(int type, int param) {
		int[] numbers = new int[2];
		String[] names = new String[1];
		switch (type) {
		case 3:
			return "";
		case 4:
			return errorMessage;
		case 6:
			names[0] = getPlayerName(playerFaces[param]);
			return TextRenderer.formatStrings(241, names);
		case 7:
			names[0] = getPlayerName(playerFaces[EventQueue.getTurnPlayer()]);
			if (EventQueue.isBreak()) {
				numbers[0] = frameScores[0] + frameScores[1] + 1;
				numbers[1] = framesInMatch;
				return new StringBuffer().append(TextRenderer.formatNumbers(133, numbers)).append("\n").append(TextRenderer.formatStrings(193, names)).toString();
			}
			return TextRenderer.formatStrings(192, names);
		case 9:
			return TextRenderer.getText(195 + param);
		case 11:
			return TextRenderer.getText(163);
		case 12:
			return TextRenderer.getText(282 + param);
		case 14:
			numbers[0] = param;
			return TextRenderer.formatNumbers(213, numbers);
		case 15:
			numbers[0] = 290 + param;
			return TextRenderer.formatNumbers(289, numbers);
		case 18:
			return TextRenderer.getText(param);
		case 20:
			return TextRenderer.getText(206);
		case 22:
			names[0] = getPlayerName(playerFaces[param]);
			return TextRenderer.formatStrings(240, names);
		case 24:
			switch (WCP2008.netRequest) {
			case 2:
			case 3:
				return TextRenderer.getText(368);
			default:
				return TextRenderer.getText(49);
			}
		default:
			return new StringBuffer().append(TextRenderer.getText(0)).append(": ").append(type).append("").toString();
		}
	}

	/**
	 * Empties the queue through popMessage; the queued events are not unlocked here.
	 */
	private static void trimMessages() {
		if (messageCount > 0) {
			messageCount = 1;
			popMessage();
		}
	}

	/**
	 * Closes the front message. A wait message also closes the network connection. The message's
	 * event is unlocked and the next message comes to the front.
	 */
	public static final void dismissMessage() {
		messageShowing = false;
		timers[5] = 0;
		int type = messageTypes[0];
		clearKeyState();
		if (type == 24) {
			WCP2008.closeConnection();
			WCP2008.resetConnection();
		}
		if (messageEvents[0] != null) {
			messageEvents[0].unlock(messageEventStates[0]);
		}
		popMessage();
		updateSoftKeys();
	}

	/**
	 * index -1 searches the whole queue; any other index checks only that slot.
	 */
	private static final boolean hasMessage(int type, int index) {
		if (index == -1) {
			for (int i = 0; i < messageCount; i++) {
				if (messageTypes[i] == type) {
					return true;
				}
			}
		}
		if (index >= 0 && index < messageCount && messageTypes[index] == type) {
			return true;
		}
		return false;
	}

	/**
	 * Removes the front entry and lays out the next one, or hides messages when none is left.
	 */
	private static final void popMessage() {
		if (messageCount > 1) {
			for (int i = 0; i < messageCount - 1; i++) {
				messageTexts[i] = messageTexts[i + 1];
				messageTypes[i] = messageTypes[i + 1];
				messagePlayers[i] = messagePlayers[i + 1];
				messageEvents[i] = messageEvents[i + 1];
				messageEventStates[i] = messageEventStates[i + 1];
				messageFramed[i] = messageFramed[i + 1];
				messageExtra[i] = messageExtra[i + 1];
				messageTimeouts[i] = messageTimeouts[i + 1];
			}
			messageShowing = true;
			layoutMessage();
		} else {
			messageShowing = false;
		}
		messageAutoClose = false;
		messageCount--;
		if (messageCount < 0) {
			messageCount = 0;
		}
	}

	/**
	 * Wraps the front text in at most min(screen lines - 3, 7) lines; a 176-pixel screen at 16
	 * pixels per line gives 7. Hints wrap narrower to leave room for the face. The front event is
	 * locked here.
	 */
	private static final void layoutMessage() {
		int maxLines = screenHeight / TextRenderer.lineHeight - 3 > 7 ? 7 : screenHeight / TextRenderer.lineHeight - 3;
		if (messageTypes[0] == 9) {
			messageLines = TextRenderer.wrapText(messageTexts[0], TextRenderer.wrapWidth - MenuScreens.faceHeight - 20, maxLines);
		} else {
			messageLines = TextRenderer.wrapText(messageTexts[0], TextRenderer.wrapWidth, maxLines);
		}
		if (messageLines > maxLines) {
			messageLines = maxLines;
		}
		if (messageEvents[0] != null) {
			messageEvents[0].lock(messageEventStates[0]);
		}
		messageKeyLock = true;
	}

	/**
	 * Draws a triangle of size lines in direction 1..4, shifted by pulseOffset along its axis.
	 */
	public static final void drawArrow(Graphics graphics, int x, int y, int direction, int size, int colour) {
		graphics.setColor(colour);
		int stepX = 1;
		int stepY = 1;
		graphics.setClip(0, 0, screenWidth, screenHeight);
		boolean vertical = false;
		switch (direction) {
		case 1:
			stepY = -1;
			break;
		case 2:
			stepX = -1;
			break;
		case 3:
		case 4:
			stepX = -1;
			stepY = -1;
			break;
		default:
			break;
		}
		if (direction != 1 && direction != 3) {
			y += pulseOffset * stepY;
		} else {
			vertical = true;
			x += pulseOffset * stepX;
		}
		for (int i = 0; i < size; i++) {
			if (!vertical) {
				graphics.drawLine(x + i * stepX, y + i * stepY, x - i * stepX, y + i * stepY);
			} else {
				graphics.drawLine(x + i * stepX, y + i * stepY, x + i * stepX, y - i * stepY);
			}
		}
		TextRenderer.restoreClip(graphics);
	}

	public static final int arrowExtent() {
		return arrowSize + 3;
	}

	/**
	 * Draws the front message in a popup built from images 6, 7 and 8 stacked at the screen
	 * centre. Hints (type 9) get room for the face on the left.
	 */
	private static final void drawMessage(Graphics graphics) {
		if (messageShowing && menuState != 0) {
			TextRenderer.clipTo(graphics, 0, 0, screenWidth, screenHeight);
			popupTopHeight = hudImageHeights[6];
			messageTop = halfHeight - (messageLines * hudImages[7].getHeight() >> 1);
			if (messageFramed[0]) {
				graphics.drawImage(hudImages[6], halfWidth, messageTop, 33);
			}
			int extraLines = 0;
			if (messageTypes[0] == 9) {
				extraLines = MenuScreens.faceHeight / hudImages[7].getHeight() - messageLines;
				extraLines += 2;
				if (extraLines < 0) {
					extraLines = 0;
				}
			}
			int line;
			for (line = 0; line < messageLines + extraLines; line++) {
				if (messageFramed[0]) {
					graphics.drawImage(hudImages[7], halfWidth, messageTop + line * hudImages[7].getHeight(), 17);
					if (mode == 0) {
						graphics.drawImage(hudImages[7], halfWidth, messageTop + line * hudImages[7].getHeight(), 17);
					}
				}
			}
			if (messageFramed[0]) {
				graphics.drawImage(hudImages[8], halfWidth, messageTop + line * hudImages[7].getHeight(), 17);
			}
			if (messageTypes[0] == 9) {
				graphics.drawImage(faceImages[0], 5, messageTop + 10, 20);
			}
			if (messageTypes[0] == 9) {
				TextRenderer.drawWrapped(graphics, 5 + MenuScreens.faceHeight + 5, messageTop, 4);
			} else {
				TextRenderer.drawWrappedCentered(graphics, messageTop);
			}
			TextRenderer.clearClip(graphics);
		}
	}

	/**
	 * Draws the pop-up menu, or else the play-state overlays, the shooter's face, the target icon
	 * and the scores.
	 */
	private static final void drawHud(Graphics graphics) {
		Position screenPos = new Position();
		if (menuState == 0) {
			int rowY = menuTop;
			int span = halfHeight - menuTop;
			// The menu opens out from the centre: openHeight = timers[8] × span / 500, so at 250
			// ms half of it shows.
			int openHeight = timers[8] * span / 500;
			if (menuFramed) {
				graphics.drawImage(hudImages[6], halfWidth, halfHeight - openHeight, 33);
				graphics.drawImage(hudImages[8], halfWidth, halfHeight + openHeight, 17);
			}
			TextRenderer.clipTo(graphics, 0, halfHeight - openHeight, screenWidth, openHeight << 1);
			int rowHeight = hudImageHeights[7];
			for (int i = 0; i < menuLines; i++) {
				if (menuFramed) {
					graphics.drawImage(hudImages[7], halfWidth, rowY, 17);
				}
				rowY += rowHeight;
			}
			int bottom = rowY;
			int top = menuTop;
			if (menuTitle != -1) {
				TextRenderer.drawTextId(graphics, menuTitle, halfWidth, menuTop, 1);
			}
			switch (menuId) {
			case 21:
				TextRenderer.drawTextId(graphics, 47, halfWidth, top, 1);
				break;
			case 22: {
				int barWidth = MenuSystem.progress * hudImages[6].getWidth() / MenuSystem.progressMax;
				TextRenderer.clipTo(graphics, halfWidth - hudImages[6].getWidth() / 2, bottom, barWidth, hudImages[6].getHeight());
				graphics.drawImage(hudImages[8], halfWidth, bottom, 17);
				TextRenderer.clearClip(graphics);
				break;
			}
			case 24: {
				int leftX = screenWidth / 10 - introSlide;
				int centreY = halfHeight;
				TextRenderer.drawTextId(graphics, 23, halfWidth - introSlide, halfHeight, 3);
				graphics.drawImage(faceImages[0], leftX, centreY, 20);
				TextRenderer.drawString(graphics, getPlayerName(playerFaces[0]), leftX, centreY + MenuScreens.faceHeight, 0);
				int rightX = screenWidth - screenWidth / 10 + introSlide;
				graphics.drawImage(faceImages[1], rightX, centreY, 40);
				TextRenderer.drawString(graphics, getPlayerName(playerFaces[1]), rightX, centreY - MenuScreens.faceHeight, 40);
				break;
			}
			case 25: {
				TextRenderer.drawTextId(graphics, 48, halfWidth, top, 1);
				int scoreY = top + rowHeight;
				TextRenderer.drawString(graphics, Integer.toString(Profile.getScore()), halfWidth, scoreY, 1);
				int infoY = scoreY + rowHeight;
				int[] args = { WCP2008.operator };
				TextRenderer.drawFormatted(graphics, 353, halfWidth, infoY, 1, args);
				break;
			}
			case 28: {
				int pageDelta = tablePage - nextTablePage;
				int pageX = halfWidth;
				if (tablePaging) {
					pageX += pageDelta * menuWidth * timers[7] / 750;
				}
				int scrollY = menuTop + tableScroll;
				if (tableScrolling) {
					scrollY += (tableScrollTarget - tableScroll) * timers[7] / tableScrollTime;
				}
				TextRenderer.drawLeagueTable(graphics, tablePage, pageX, scrollY, menuTop, menuWidth, tableColWidth, bottom);
				if (tablePaging) {
					int nextX;
					if (pageDelta < 0) {
						nextX = pageX + menuWidth;
					} else {
						nextX = pageX - menuWidth;
					}
					TextRenderer.drawLeagueTable(graphics, nextTablePage, nextX, menuTop, menuTop, menuWidth, tableColWidth, bottom);
				}
				TextRenderer.drawScrollBar(graphics, menuTop - popupTopHeight, bottom + popupTopHeight, tableScroll, tableRows, tablePage, League.round(), 3);
				break;
			}
			default:
				break;
			}
			// Choices sit at the bottom of the menu body, and each moves down by the number of
			// lines its text took.
			int itemY = menuTop + (menuLines - menuItemsHeight) * rowHeight;
			for (int i = 0; i < menuItemCount; i++) {
				if (i == menuSelection) {
					TextRenderer.setHighlight(true);
				}
				itemY += rowHeight * TextRenderer.drawTextId(graphics, menuItems[i], halfWidth, itemY, 1);
			}
			TextRenderer.clearClip(graphics);
			return;
		}
		int minSide;
		if ((minSide = screenWidth) > screenHeight) {
			minSide = screenHeight;
		}
		int radius = minSide >> 1;
		int centreX = halfWidth;
		int centreY = halfHeight;
		switch (gameState) {
		case 1: {
			graphics.drawImage(hudImages[0], centreX, centreY, 3);
			int spotRange = hudImages[0].getHeight() * 2 / 5;
			// The spin spot moves by spin × spotRange / 768, reaching two fifths of the image
			// height at full spin.
			graphics.drawImage(hudImages[2], centreX + spinX * spotRange / 768, centreY - spinY * spotRange / 768, 3);
			int sin = FixedMath.sin(cueElevation * 24);
			int cos = FixedMath.cos(cueElevation * 24);
			int baseX = centreX;
			int baseY = centreY;
			graphics.setColor(16760832);
			int offsetX = sin * 15;
			int offsetY = -cos * 15;
			for (int i = -2; i <= 2; i++) {
				int x1 = baseX - (cos * radius * 5 + i * offsetX) / 4096;
				int y1 = baseY - (sin * radius * 5 + i * offsetY) / 4096;
				int x2 = baseX - (cos * radius * 12 + i * offsetX) / 4096;
				int y2 = baseY - (sin * radius * 12 + i * offsetY) / 4096;
				graphics.drawLine(x1, y1, x2, y2);
				graphics.drawLine(x1, y1 + 1, x2, y2 + 1);
				if (i == 0) {
					graphics.setColor(8413184);
				}
			}
			break;
		}
		case 3:
		case 7: {
			int width = hudImages[14].getWidth();
			graphics.drawImage(hudImages[1], screenWidth - width, halfHeight, 3);
			// The bar fills from its bottom by clipping the inner image to powerBarHeight.
			TextRenderer.clipTo(graphics, screenWidth - width - (width >> 1), halfHeight + (hudImages[5].getHeight() >> 1) - powerBarHeight, width, powerBarHeight);
			graphics.drawImage(hudImages[5], screenWidth - width, halfHeight, 3);
			TextRenderer.clearClip(graphics);
			if (Settings.aimAssist) {
				graphics.drawImage(hudImages[14], screenWidth - width, halfHeight + (hudImages[5].getHeight() >> 1) - presetBarHeight, 3);
			}
			break;
		}
		case 5:
			drawFloatingPoints(graphics);
			break;
		case 6: {
			TableView.project(ballsA[0].pos, screenPos, ballsA[0].depth);
			graphics.drawImage(hudImages[3], screenPos.x, screenPos.y, 3);
			break;
		}
		case 8:
			switch (cheatMode) {
			case 1:
				TextRenderer.drawString(graphics, "2 - WIN", 0, TextRenderer.lineHeight, 0);
				TextRenderer.drawString(graphics, "8 - LOSE", 0, TextRenderer.lineHeight * 2, 0);
				break;
			case 2:
				TextRenderer.drawString(graphics, new StringBuffer().append("Ball ").append(selectedBall).toString(), 0, TextRenderer.lineHeight, 0);
				TextRenderer.drawString(graphics, "MOVE - 2,4,6,8", 0, TextRenderer.lineHeight * 2, 0);
				TextRenderer.drawString(graphics, "CYCLE - 5", 0, TextRenderer.lineHeight * 3, 0);
				TextRenderer.drawString(graphics, new StringBuffer().append("X: ").append(ballsA[selectedBall].pos.x).toString(), 0, TextRenderer.lineHeight * 4, 0);
				TextRenderer.drawString(graphics, new StringBuffer().append("Y: ").append(ballsA[selectedBall].pos.y).toString(), 0, TextRenderer.lineHeight * 5, 0);
				break;
			case 3:
				TextRenderer.drawString(graphics, "2 - INCREASE", 0, TextRenderer.lineHeight, 0);
				TextRenderer.drawString(graphics, "8 - DECREASE", 0, TextRenderer.lineHeight * 2, 0);
				TextRenderer.drawString(graphics, Integer.toString(scoreCounters[0].value), 10, TextRenderer.lineHeight * 4, 4);
				break;
			case 5:
				TextRenderer.drawString(graphics, new StringBuffer().append("mod ").append(tuningIndex).toString(), halfWidth, halfHeight, 1);
				TextRenderer.drawString(graphics, new StringBuffer().append("- ").append(tableDims[tuningIndex]).toString(), halfWidth,
						halfHeight + TextRenderer.lineHeight, 1);
				break;
			case 6:
				return;
			case 13:
				TextRenderer.drawString(graphics, SoundPlayer.trackNames[debugFlags], halfWidth, halfHeight, 1);
				break;
			case 14:
				TextRenderer.drawString(graphics, new StringBuffer().append("nTheta ").append(aimAngle).toString(), 0, 0, 4);
				TextRenderer.drawString(graphics, new StringBuffer().append("nThetaX ").append(debugThetaX).toString(), 0, TextRenderer.lineHeight, 4);
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}
		boolean showFace = true;
		if (messageShowing || EventQueue.getTurn() == null) {
			showFace = false;
		}
		if (showFace && cheatMode != 2 && faceImages != null) {
			graphics.drawImage(hudImages[16], 0, halfHeight, 6);
			graphics.drawImage(faceImages[EventQueue.getTurnPlayer()], 0, halfHeight + (hudImages[13].getHeight() >> 1) - 5, 36);
			graphics.drawImage(hudImages[13], 0, halfHeight, 6);
		}
		if (!messageShowing) {
			Image image = EventQueue.getGameMode() == 122 ? hudImages[15] : hudImages[9];
			int iconY = halfHeight - (hudImages[13].getHeight() >> 1) + 5;
			if (nominatedTarget != -1) {
				int height = image.getHeight();
				// The icon strip holds square cells, so a clip one image height wide, with the
				// strip shifted by targetIconIndex × height, shows one cell.
				TextRenderer.clipTo(graphics, 0, iconY, height, height);
				graphics.translate(0, iconY);
				graphics.drawImage(image, -targetIconIndex() * height, 0, 20);
				graphics.translate(0, -iconY);
				TextRenderer.clearClip(graphics);
			}
		}
		if (stepShot) {
			TextRenderer.drawString(graphics, new StringBuffer().append("Stepping shot, paused? ").append(!stepAdvance).toString(), 0, 0, 4);
		}
		// Quick games show both scores. Challenge and survival show challengeScore, the combo
		// multiplier and the countdown.
		if (gameType != 2 && EventQueue.getGameType() != 3) {
			if (gameType == 1) {
				if (WCP2008.hasSoftBar) {
					scoreCounters[0].draw(graphics, 15, 0, 0);
				} else {
					scoreCounters[0].draw(graphics, 0, 0, 0);
				}
				if (WCP2008.hasSoftBar) {
					scoreCounters[1].draw(graphics, screenWidth - 15, 0, 8);
					return;
				}
				scoreCounters[1].draw(graphics, screenWidth, 0, 8);
			}
		} else {
			if (WCP2008.hasSoftBar) {
				challengeScore.draw(graphics, 15, 0, 0);
			} else {
				challengeScore.draw(graphics, 0, 0, 0);
			}
			if (EventQueue.getTurn() != null) {
				TextRenderer.drawString(graphics, new StringBuffer().append("x ").append(Integer.toString(comboCount + 1)).toString(), 0, TextRenderer.lineHeight, 4);
			}
			if (countdownActive) {
				countdown.draw(graphics, halfWidth + (countdown.digits * Counter.digitWidth() >> 1), 0, 8);
			}
		}
	}

	/**
	 * Refreshes the aim direction and shows the aim line only when aiming or picking a ball.
	 */
	private static final void drawTable(Graphics graphics) {
		aimDirX = FixedMath.dirX(aimAngle) << 3;
		aimDirY = FixedMath.dirY(aimAngle) << 3;
		boolean showAim = false;
		if (gameState == 0 || gameState == 9) {
			showAim = true;
		}
		TableView.draw(graphics, showAim, gameState);
		if (cheatMode == 5) {
			TableView.drawTuning(graphics);
		}
	}

	/**
	 * While suspended, draws only a multilingual resume prompt. Otherwise it draws everything into
	 * the back buffer, swallowing drawing errors, and copies the buffer to the screen in one call.
	 */
	public final void paint(Graphics screen) {
		if (BaseCanvas.suspended) {
			Font font = Font.getFont(0, 0, 8);
			Font oldFont = screen.getFont();
			screen.setFont(font);
			String[] lines = { "Press 5 to Continue", "Appuie sur 5 pour continuer", "Premi 5 per continuare",
					"Dr\u00fccke 5 zum Fortfahren", "Pulsa 5 para continuar" };
			screen.setColor(0);
			screen.fillRect(0, 0, getWidth(), getHeight());
			screen.setColor(16777215);
			int y = getHeight() / (screen.getFont().getHeight() * lines.length) + screen.getFont().getHeight() * 2;
			for (int i = 0; i < lines.length; i++) {
				screen.drawString(lines[i], (getWidth() >> 1) - (screen.getFont().stringWidth(lines[1]) >> 1), y, 20);
				y += 5 + Font.getDefaultFont().getHeight();
			}
			screen.setFont(oldFont);
			return;
		}
		if (backBuffer == null) {
			backBuffer = Image.createImage(getWidth(), getHeight());
		}
		appGraphics = screen;
		Graphics graphics;
		TextRenderer.beginFrame(graphics = backBuffer.getGraphics(), screenWidth, screenHeight);
		boolean drawOverlays = true;
		try {
			if (mode == 1) {
				if (MenuSystem.isOpen()) {
					drawOverlays = false;
				} else {
					// Nothing of the table is drawn while a shot is being simulated.
					if (!simulating) {
						drawTable(graphics);
						if (TableView.hudEnabled && TableView.hudValid) {
							drawHud(graphics);
						}
					}
					TextRenderer.drawSoftKeys(graphics);
					drawMessage(graphics);
				}
			} else if (mode == 0) {
				MenuScreens.paint(graphics);
				drawMessage(graphics);
			} else {
				drawOverlays = false;
			}
		} catch (Throwable e) {
		}
		if (drawOverlays) {
			if ((debugFlags & 1) != 0) {
				TextRenderer.drawString(graphics, new StringBuffer().append("FPS: ").append(fps).toString(), 0, TextRenderer.lineHeight, 20);
			}
			if ((debugFlags & 2) != 0) {
				TextRenderer.drawString(graphics, new StringBuffer().append("MSPF: ").append(frameMillis).toString(), 0, TextRenderer.lineHeight * 2, 20);
			}
			if ((debugFlags & 4) != 0) {
				TextRenderer.drawString(graphics, new StringBuffer().append("nTheta: ").append(aimAngle).toString(), 0, TextRenderer.lineHeight * 3, 20);
			}
			if ((debugFlags & 0x10) != 0) {
				TextRenderer.drawString(graphics, new StringBuffer().append("Memory Usage: ").append(Runtime.getRuntime().totalMemory()).toString(), 0,
						TextRenderer.lineHeight * 4, 20);
			}
			if (showMemory) {
				long freeMemory = Runtime.getRuntime().freeMemory();
				TextRenderer.drawString(graphics, new StringBuffer().append(":").append(freeMemory).toString(), 0, screenHeight - TextRenderer.lineHeight, 36);
				long totalMemory = Runtime.getRuntime().totalMemory();
				TextRenderer.drawString(graphics, new StringBuffer().append(":").append(totalMemory).toString(), 0, screenHeight - TextRenderer.lineHeight * 2, 36);
			}
		}
		appGraphics.drawImage(backBuffer, 0, 0, 20);
	}

	/**
	 * Queues a wait message with a 60 second timeout, locking the current event with 32768 so
	 * updateEvent skips it, then starts the request. Request 5 is skipped once registered.
	 */
	public static final void showServerWait(int request) {
		String text = null;
		switch (request) {
		case 1:
		case 2:
		case 3:
		case 4:
			text = TextRenderer.getText(49);
			break;
		case 5:
			if (WCP2008.registered) {
				return;
			}
			text = TextRenderer.getText(49);
			break;
		case 7:
		case 8:
		case 9:
		case 10:
			text = TextRenderer.getText(49);
			break;
		default:
			break;
		}
		if (hasMessage(24, -1)) {
			dismissMessage();
		}
		showMessage(text, 24, 0, 60000, true, 32768, EventQueue.currentEvent(), false);
		WCP2008.startRequest(request);
	}

	private static void showServerError(String message) {
		WCP2008.netStatus = 5;
		errorMessage = message;
		showMessage(4, -1, -1, true, 0, 32768, EventQueue.peekCurrent(), false);
		Profile.save();
		WCP2008.closeConnection();
	}

	/**
	 * Shows the player's result from the current mode's table and the global table if present,
	 * then clears the waiting score of each table in the reply. Challenge index 7 looks for
	 * "CHALLENGE2".
	 */
	private static void showScores(ScoreTable table) {
		String modeName;
		if (EventQueue.getGameType() == 2) {
			modeName = new StringBuffer().append("CHALLENGE").append(Integer.toString(EventQueue.getChallengeIndex() + 1 - 6)).toString();
		} else {
			modeName = "SURVIVAL";
		}
		int modeRow = -1;
		int globalRow = -1;
		for (int i = 0; i < table.count; i++) {
			if (modeName.compareTo(table.names[i]) == 0) {
				modeRow = i;
			}
			if (table.names[i].compareTo("GLOBAL") == 0) {
				globalRow = i;
			}
		}
		if (modeRow == -1) {
			modeRow = 0;
		}
		WCP2008.netStatus = 5;
		if (table.scores[modeRow] >= 0) {
			showMessage(table.texts[modeRow], 4, -1, -1, true, 32768, EventQueue.peekCurrent(), false);
		} else {
			showMessage(TextRenderer.getText(340), 4, -1, -1, true, 32768, EventQueue.peekCurrent(), false);
		}
		if (globalRow != -1 && table.scores[globalRow] >= 0) {
			showMessage(table.texts[globalRow], 4, -1, -1, true, 32768, EventQueue.peekCurrent(), false);
		}
		for (int i = 0; i < table.count; i++) {
			for (int j = 0; j < 9; j++) {
				if (table.names[i].compareTo(ScoreTable.tableNames[j]) == 0 && table.scores[i] >= 0) {
					Profile.setWaitingScore(j, 0, 0);
				}
			}
		}
		Profile.save();
		WCP2008.closeConnection();
	}

	/**
	 * Marks the profile score as waiting for the last table and closes the connection.
	 */
	private static void onScoreFailed() {
		WCP2008.netStatus = 6;
		errorMessage = TextRenderer.getText(340);
		showMessage(TextRenderer.getText(340), 4, -1, -1, true, 32768, EventQueue.peekCurrent(), false);
		Profile.setWaitingScore(Profile.getLastTable(), 1, Profile.getScore());
		WCP2008.closeConnection();
		WCP2008.resetConnection();
	}

	/**
	 * Codes above -40 replace the text with message 329 and set status 11.
	 */
	public static final void showRegistrationMessage(String text, int code) {
		if (text == null) {
			text = TextRenderer.formatNumbers(328, new int[] { WCP2008.operator });
		}
		if (code > -40) {
			text = TextRenderer.formatNumbers(329, new int[] { WCP2008.operator });
			WCP2008.netStatus = 11;
		} else {
			WCP2008.netStatus = 1;
		}
		showMessage(text, 27, 0, -1, true, -1, null, false);
		WCP2008.closeConnection();
		WCP2008.resetConnection();
	}

	public static final void showConnectionFailed() {
		WCP2008.netStatus = 8;
		showMessage(TextRenderer.getText(370), 27, 0, -1, true, -1, null, false);
		WCP2008.closeConnection();
		WCP2008.resetConnection();
	}

	/**
	 * Handles two kinds of reply. For requests other than 2 and 3 it stores personal bests (table
	 * i fills challenge i - 1 + 6, so table 1 is challenge 6) and opens screen 39. For 2 and 3 it
	 * replaces or merges leaderboard tables, then fetches again with request 3, opens screen 34,
	 * or shows an empty notice.
	 */
	private static void handleScoreTables(ScoreTable[] tables, int append) {
		boolean hasEntries = false;
		if (WCP2008.netRequest != 2 && WCP2008.netRequest != 3) {
			WCP2008.closeConnection();
			WCP2008.resetConnection();
			for (int i = 0; i < tables.length; i++) {
				if (tables[i].name.compareTo("GLOBAL") == 0) {
					if (tables[i].playerRow >= 0) {
						Profile.setGlobalBest(tables[i].scores[tables[i].playerRow]);
					}
				} else if (tables[i].name.compareTo("SURVIVAL") == 0) {
					if (tables[i].playerRow >= 0) {
						Profile.setSurvivalBest(tables[i].scores[tables[i].playerRow]);
					}
				} else if (tables[i].playerRow >= 0) {
					Profile.setChallengeBest(i - 1 + 6, tables[i].scores[tables[i].playerRow]);
				}
			}
			WCP2008.netStatus = 2;
			Storage.save();
			dismissMessage();
			MenuScreens.open(39, screenWidth, screenHeight);
		} else {
			WCP2008.netStatus = 3;
			boolean needsFullTable = false;
			for (int i = 0; i < tables.length; i++) {
				int j = 0;
				while (j < 9) {
					if (tables[i].name.compareTo(ScoreTable.tableNames[j]) != 0) {
						j++;
						continue;
					}
					if (append != 0) {
						if (tables[i].playerRow != -1) {
							ScoreBoard.tables[j].merge(tables[i]);
						}
					} else {
						ScoreBoard.tables[j] = tables[i];
						if (ScoreBoard.tables[j].count > 0) {
							hasEntries = true;
						}
						if (tables[i].playerRow == -1 && tables[i].size > 0) {
							needsFullTable = true;
						}
					}
					break;
				}
			}
			if (needsFullTable) {
				showServerWait(3);
			} else {
				WCP2008.closeConnection();
				dismissMessage();
				if (!hasEntries && append == 0) {
					WCP2008.netStatus = 4;
					showMessage(TextRenderer.getText(372), 26, 0, -1, true, -1, null, false);
					return;
				}
				MenuScreens.show(34);
			}
		}
	}

	/**
	 * Errors on request 9 log the player out and clear the operator.
	 */
	public static final void showServerErrorCode(int code) {
		WCP2008.netStatus = 4;
		if (WCP2008.netRequest == 9) {
			WCP2008.netStatus = 11;
			Profile.loggedIn = false;
			showMessage(TextRenderer.formatNumbers(328, new int[] { WCP2008.operator }), 27, 0, -1, true, -1, null, false);
			WCP2008.operator = 0;
		} else {
			showMessage(TextRenderer.getText(369), 27, 0, -1, true, -1, null, false);
		}
		WCP2008.closeConnection();
		WCP2008.resetConnection();
	}

	public static final void showServerBusy() {
		WCP2008.netStatus = 10;
		showMessage(TextRenderer.getText(338), 27, 0, -1, true, -1, null, false);
		WCP2008.closeConnection();
		WCP2008.resetConnection();
	}

	/**
	 * Code -40 closes without a message.
	 */
	public static final void onRegistered(int code) {
		WCP2008.registered = true;
		WCP2008.closeConnection();
		WCP2008.resetConnection();
		dismissMessage();
		if (code == -40) {
			return;
		}
		WCP2008.netStatus = 11;
		showMessage(TextRenderer.formatNumbers(328, new int[] { WCP2008.operator }), 27, 0, -1, true, -1, null, false);
	}

	public final void onScoreTables(ScoreTable[] tables, int append) {
		handleScoreTables(tables, append);
	}

	public final void onError(int request, int code, String message) {
		showServerError(message);
	}

	public final void onScore(int request, int code, ScoreTable table) {
		showScores(table);
	}

	public final void onNoScore(int request) {
		onScoreFailed();
	}

	public final void onErrorCode(int code) {
		showServerErrorCode(code);
	}

	/**
	 * Names over ten characters are cut to seven plus "...", so "abcdefghijkl" becomes
	 * "abcdefg...".
	 */
	public final void onNameChanged(String name) {
		WCP2008.registered = true;
		if (name.length() > 10) {
			StringBuffer buffer;
			(buffer = new StringBuffer()).append(name);
			buffer.insert(7, "...");
			buffer.setLength(10);
			Profile.loginName = buffer.toString();
		} else {
			Profile.loginName = name;
		}
		Profile.displayName = new String(Profile.loginName);
		Profile.loggedIn = true;
		Storage.save();
		WCP2008.netStatus = 2;
		dismissMessage();
		MenuScreens.open(39, screenWidth, screenHeight);
	}

	public final void onRegistrationResult(int code) {
		onRegistered(code);
	}

	/**
	 * Rank counts back from the end of the points table, so rank 1 reads the last entry.
	 */
	public final void onRank(int rank) {
		WCP2008.netStatus = 7;
		int[] args = new int[1];
		if (WCP2008.operator == 354) {
			args[0] = ScoreBoard.premiumRankPoints[ScoreBoard.premiumRankPoints.length - rank];
		} else {
			args[0] = ScoreBoard.rankPoints[ScoreBoard.rankPoints.length - rank];
		}
		showMessage(TextRenderer.formatNumbers(339, args), 26, 0, -1, true, -1, null, false);
		WCP2008.closeConnection();
		WCP2008.resetConnection();
		MenuScreens.returnTo = 16;
	}

	public final void onConnectionFailed() {
		showConnectionFailed();
	}

	/**
	 * Lists buddies separated by commas.
	 */
	public final void onBuddyList(Vector vector) {
		WCP2008.netStatus = 9;
		StringBuffer buffer = new StringBuffer();
		Enumeration enumeration;
		if ((enumeration = vector.elements()).hasMoreElements()) {
			buffer.append((String) enumeration.nextElement());
			while (enumeration.hasMoreElements()) {
				buffer.append(", ").append((String) enumeration.nextElement());
			}
		} else {
			buffer.append("Your buddy list is empty");
		}
		showMessage(buffer.toString(), 26, 0, -1, true, -1, null, false);
		WCP2008.closeConnection();
		WCP2008.resetConnection();
	}

	public final void onServerBusy() {
		showServerBusy();
	}

	public final void onLogin(String name, String message) {
		dismissMessage();
		Profile.loginName = new String(name);
		Profile.displayName = new String(name);
		Profile.loggedIn = true;
		Storage.save();
		WCP2008.netStatus = 0;
		showMessage(message, 26, 0, -1, true, -1, null, false);
		WCP2008.closeConnection();
		WCP2008.resetConnection();
	}

	public final void onRegistration(String message, int code) {
		showRegistrationMessage(message, code);
	}
}
