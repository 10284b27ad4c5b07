package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.iplay.wcp2008.WCP2008;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDevice;

/**
 * The menus driven by keys as keyPressed passes them (1 up, 6 down, 8 fire, -6/-7 soft keys),
 * headless: the canvas, fonts and RMS come from MicroEmulator's device, set up as its Headless
 * launcher does.
 */
public class MenuScreensTest {

	private static PoolCanvas canvas;

	@BeforeClass
	public static void device() throws Exception {
		// no stand-in device of another test: the launcher's start makes commands with it
		Field f = DeviceFactory.class.getDeclaredField("device");
		f.setAccessible(true);
		f.set(null, null);
		f = Headless.class.getDeclaredField("emulator");
		f.setAccessible(true);
		((Common) f.get(new Headless())).initParams(new ArrayList(Arrays.asList(new String[] { "--rms", "memory" })),
				new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
		canvas = new PoolCanvas(true, null);
		canvas.initGame();
	}

	@Before
	public void firstStart() {
		Storage.resetData();
		PoolCanvas.mode = 0;
		PoolCanvas.messageCount = 0;
		PoolCanvas.messageShowing = false;
		EventQueue.initialize();
		EventQueue.setCurrent(EventQueue.createSurvival());
		MenuScreens.open(0, 176, 208);
	}

	private static void keys(int[] codes) {
		for (int i = 0; i < codes.length; i++) {
			MenuScreens.onKey(codes[i]);
		}
	}

	@Test
	public void quickGameForTwoPushesItsEventAndStarts() {
		// quick game, US 8-ball (second), two players (second)
		keys(new int[] { 8, 6, 8, 6, -6 });
		assertEquals(1, PoolCanvas.mode);
		assertEquals(1, EventQueue.getGameType());
		assertEquals(123, EventQueue.getGameMode());
		assertEquals(2, PoolCanvas.humanPlayers);
	}

	@Test
	public void newLeagueFacesTheFirstOpponent() {
		// league, new league, UK 8-ball
		keys(new int[] { 6, 8, 8, 8 });
		assertEquals(1, PoolCanvas.mode);
		assertTrue(Settings.leagueActive);
		assertEquals(0, EventQueue.getGameType());
		assertEquals(124, EventQueue.getGameMode());
		assertEquals(League.getResult(0, 0).players[1], PoolCanvas.playerFaces[1]);
		assertEquals(League.frames[0], PoolCanvas.framesInMatch);
	}

	@Test
	public void aLeagueStartsWithItsModeAndWithoutATimedGamesClock() {
		// a finished timed challenge leaves its clock on at 0, which ends any game at once
		PoolCanvas.countdownActive = true;
		PoolCanvas.gameMode = 122;
		keys(new int[] { 6, 8, 8, 8 });
		assertFalse(PoolCanvas.countdownActive);
		// the lag's turns save the league before the first rack
		assertEquals(124, PoolCanvas.gameMode);
	}

	@Test
	public void lockedChallengeDoesNotStart() {
		QueueEntry before = EventQueue.peekCurrent();
		// challenges, then challenge 2, locked at first start
		keys(new int[] { 6, 6, 8, 6, 8 });
		assertEquals(0, PoolCanvas.mode);
		assertTrue(before == EventQueue.peekCurrent());
		// challenge 1 is open
		keys(new int[] { 1, 8 });
		assertEquals(2, EventQueue.getGameType());
		assertEquals(0, EventQueue.getChallengeIndex());
	}

	@Test
	public void optionsToggleTheirSettings() {
		Settings.hints[3] = false;
		// options: hints off, then on again shows every hint again; aim assist off
		keys(new int[] { 6, 6, 6, 6, 8, 6, 8 });
		assertFalse(Settings.hintsOn);
		MenuScreens.onKey(8);
		assertTrue(Settings.hintsOn && Settings.hints[3]);
		keys(new int[] { 6, 8 });
		assertFalse(Settings.aimAssist);
		// back to the main menu
		MenuScreens.onKey(-7);
		assertEquals(0, MenuScreens.screen);
	}

	@Test
	public void questionsAreAnsweredInTheMenus() {
		Settings.aimAssist = false;
		// options, reset all data: question 156; no leaves the data, yes resets it
		keys(new int[] { 6, 6, 6, 6, 8, 6, 6, 6, 6, 8 });
		assertEquals(156, MenuScreens.question);
		assertEquals(25, PoolCanvas.messageTypes[0]);
		canvas.keyPressed(-7);
		canvas.runFrame();
		assertFalse(PoolCanvas.messageShowing || Settings.aimAssist);
		MenuScreens.onKey(8);
		assertTrue(PoolCanvas.messageShowing);
		canvas.keyPressed(-6);
		canvas.runFrame();
		assertFalse(PoolCanvas.messageShowing);
		assertTrue(Settings.aimAssist);
		assertEquals(26, MenuScreens.screen);
		// quit, the main menu's last item: question 3, whose yes ends the program
		MenuScreens.open(0, 176, 208);
		keys(new int[] { 1, 8 });
		assertEquals(3, MenuScreens.question);
		canvas.keyPressed(-6);
		canvas.runFrame();
		assertEquals(2, PoolCanvas.mode);
		assertEquals(0, canvas.runFrame());
	}

	/** The clock of a timed game running out ends it with "Time up!", held until it is read. */
	@Test
	public void aTimedChallengeRunningOutOfTimeSaysTimeUp() throws Exception {
		Storage.unlockAll();
		// challenges, then challenge 7, the first timed one
		keys(new int[] { 6, 6, 8, 6, 6, 6, 6, 6, 6, 8 });
		QueueEntry challenge = EventQueue.peekCurrent();
		assertEquals(6, EventQueue.getChallengeIndex());
		// as handleChallengeGame leaves it once the intro is read: the first turn, on the clock
		challenge.setNext(EventQueue.createTurn(0));
		challenge.nextPhase();
		EventQueue.getTurn().nextPhase();
		PoolCanvas.countdownActive = true;
		PoolCanvas.gameState = 6;
		Field countdown = PoolCanvas.class.getDeclaredField("countdown");
		countdown.setAccessible(true);
		((Counter) countdown.get(null)).setValue(0);
		Method update = PoolCanvas.class.getDeclaredMethod("updateEvent");
		update.setAccessible(true);
		update.invoke(null);
		assertEquals(1, PoolCanvas.messageCount);
		assertEquals(20, PoolCanvas.messageTypes[0]);
		assertTrue(challenge.isEnding());
		assertTrue(challenge.isLocked(8192));
	}

	@Test
	public void abandonedLeagueLeavesOnlyANewOne() {
		Settings.leagueActive = true;
		MenuScreens.open(17, 176, 208);
		keys(new int[] { 6, 8 });
		assertEquals(157, MenuScreens.question);
		assertEquals(1, MenuScreens.answerMode);
		// readMessageKey's yes: the league is cleared and transition set
		Settings.leagueActive = false;
		MenuScreens.transition = 268502016;
		MenuScreens.update();
		assertEquals(0, MenuScreens.transition);
		MenuScreens.onKey(8);
		assertEquals(18, MenuScreens.screen);
	}

	@Test
	public void onlineIsOfferedOnlyWithAnOperator() {
		// without one the item above quit is the achievements
		WCP2008.operator = 0;
		keys(new int[] { 1, 1, 8 });
		assertEquals(6, MenuScreens.screen);
		WCP2008.operator = 354;
		MenuScreens.open(0, 176, 208);
		keys(new int[] { 1, 1, 8 });
		assertEquals(39, MenuScreens.screen);
		WCP2008.operator = 0;
	}
}
