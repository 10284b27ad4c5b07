/*
 * Checks the shot replay and the HUD counters. setUp records a shot into each ball's track as the
 * simulation would, queues two sounds, passes a shot entry to TableView.onShotEvent and locks it
 * with 8192. The tests then call stepReplay frame by frame until that lock is released, checking
 * that ballsA follow the tracks, sounds play on time and a skip jumps to the end. Pending points
 * and Counter are exercised separately.
 */
package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Method;
import org.junit.Before;
import org.junit.Test;

/**
 * The shot replay that handleShotEvent waits on (lock 8192), and the HUD counters.
 */
public class ReplayTest {
	/**
	 * Each step is 256 time units, so the recorded shot lasts 25600.
	 */
	private static final int STEPS = 100;
	private QueueEntry shot;

	@Before
	public void setUp() {
		Settings.soundOn = false;
		PoolCanvas.skipRequested = false;
		// 50 ms a frame, which the duration check uses to turn frames back into milliseconds.
		PoolCanvas.frameDelta = 50;
		PoolCanvas.ballCount = 2;
		// ballsA are moved by the replay; ballsC hold the recorded shot.
		PoolCanvas.ballsA = new Ball[] { new Ball(0), new Ball(0) };
		PoolCanvas.ballsC = new Ball[] { new Ball(0), new Ball(0) };
		TableView.setBalls(PoolCanvas.ballsA);
		PoolCanvas.soundCount = 0;
		// A simulated shot as simulateStep records it: the cue ball runs 400 units a step up the
		// table, ball 1 drops out of play at step 50.
		Ball cue = PoolCanvas.ballsC[0];
		Ball one = PoolCanvas.ballsC[1];
		for (int step = 0; step <= STEPS; step++) {
			// Captures are stamped with the current simTime, so setting it first puts samples 256
			// apart.
			TableView.simTime = step * 256;
			cue.pos.set(0, -20000 + step * 400, -850);
			cue.state = step < STEPS ? 1 : 0;
			// Ball 1 rests until step 50, then sits at z 4250 in state 6, where potted balls go.
			one.pos.set(5000, 0, step < 50 ? -850 : 4250);
			one.state = step < 50 ? 0 : 6;
			cue.track.capture(0, cue);
			one.track.capture(1, one);
		}
		// Sounds come due at 2560 and at 25600, the very end; nextSound counts those played.
		PoolCanvas.queueSound(4, 1, 10 * 256);
		PoolCanvas.queueSound(20, 0, STEPS * 256);
		shot = new QueueEntry(2);
		TableView.onShotEvent(shot);
		// what setGameState(5) does next
		shot.lock(8192);
		// The recording left simTime at 25600; the replay starts from 0.
		TableView.simTime = 0;
	}

	@Test
	public void replayFollowsTracksThenReleasesShot() {
		Ball cue = PoolCanvas.ballsA[0];
		Ball one = PoolCanvas.ballsA[1];
		int frames = 0;
		int last = 0;
		boolean seenOneGone = false;
		while (shot.isLocked(8192)) {
			TableView.stepReplay();
			frames++;
			assertTrue(TableView.simTime > last);
			last = TableView.simTime;
			// y is interpolated between samples: at simTime 128, half a step, it is -20000 + 200.
			assertEquals(-20000 + TableView.simTime * 400 / 256, cue.pos.y);
			assertEquals(TableView.simTime < 50 * 256 ? 0 : 6, one.state);
			// Shows the potted state appears while the replay is still running.
			seenOneGone |= one.state == 6 && shot.isLocked(8192);
			assertTrue("no endless replay", frames < 1000);
		}
		assertEquals(STEPS * 256, TableView.simTime);
		assertEquals(20000, cue.pos.y);
		assertEquals(0, cue.state);
		assertTrue(seenOneGone);
		// seconds, not minutes, and not one frame
		int ms = frames * PoolCanvas.frameDelta;
		// Frames times 50 ms must fall between half a second and five seconds.
		assertTrue(ms > 500 && ms < 5000);
	}

	@Test
	public void soundsPlayWhenTheirTimeComes() {
		TableView.stepReplay();
		// After one frame nothing is due; the first sound plays once simTime reaches 2560, and the
		// last by the time the lock is released.
		assertEquals(0, TableView.nextSound);
		while (TableView.simTime < 10 * 256) {
			TableView.stepReplay();
		}
		assertEquals(1, TableView.nextSound);
		while (shot.isLocked(8192)) {
			TableView.stepReplay();
		}
		assertEquals(2, TableView.nextSound);
	}

	@Test
	public void skipJumpsToTheEndAtOnce() {
		TableView.stepReplay();
		PoolCanvas.skipRequested = true;
		// One step after the skip request, the lock is released with balls and sounds at their
		// final state.
		TableView.stepReplay();
		assertFalse(shot.isLocked(8192));
		assertEquals(20000, PoolCanvas.ballsA[0].pos.y);
		assertEquals(6, PoolCanvas.ballsA[1].state);
		assertEquals(2, TableView.nextSound);
	}

	/** Two bonuses that come due in the same replay step both count. */
	@Test
	public void bonusesDueInOneStepAllCount() throws Exception {
		EventQueue.initialize();
		EventQueue.setCurrent(EventQueue.createLeagueGame(0));
		PoolCanvas.scoreCounters = new Counter[] { new Counter(5, true), new Counter(5, true) };
		// The three pending-points helpers are private statics, reached by reflection.
		Method reset = PoolCanvas.class.getDeclaredMethod("resetPointQueues");
		Method add = PoolCanvas.class.getDeclaredMethod("addPendingPoints", QueueEntry.class, int.class);
		Method release = PoolCanvas.class.getDeclaredMethod("releasePendingPoints", int.class);
		reset.setAccessible(true);
		add.setAccessible(true);
		release.setAccessible(true);
		reset.invoke(null);
		QueueEntry pot = new QueueEntry(1);
		// Slot 2 holds the time the points come due, here 25600.
		pot.setSlot(2, STEPS * 256);
		add.invoke(null, pot, 100);
		add.invoke(null, pot, 50);
		// Releasing at that time credits both amounts, 100 + 50 = 150, to the first counter and
		// empties the queue.
		release.invoke(null, STEPS * 256);
		assertEquals(0, PoolCanvas.pendingPointCount);
		assertEquals(150, PoolCanvas.scoreCounters[0].value);
	}

	@Test
	public void scoreCountsUpOnScreen() {
		Counter score = new Counter(5, true);
		// add sets value at once, while the text counts up over ticks: 138 after one 50 ms tick,
		// and 550 after 20 more.
		score.add(550);
		assertEquals(550, score.value);
		assertEquals("00000", score.text());
		score.tick(50);
		assertEquals("00138", score.text());
		for (int i = 0; i < 20; i++) {
			score.tick(50);
		}
		assertEquals("00550", score.text());
		score.reset();
		assertEquals("00000", score.text());
	}

	@Test
	public void countdownFlashesInItsLastSeconds() {
		Counter countdown = new Counter(3, true);
		countdown.setValue(12);
		// From 12 it does not hide; after two decrements it reaches 10 and flashes.
		countdown.setFlash(2, 10);
		countdown.tick(300);
		assertFalse(countdown.hidden());
		countdown.add(-1);
		countdown.add(-1);
		for (int i = 0; i < 3; i++) {
			countdown.tick(0);
		}
		assertEquals("010", countdown.text());
		// 2 flashes a second: dark from 250 to 500 ms of each period
		assertTrue(countdown.hidden());
		// 300 + 200 = 500 ms ends the dark part of the period, so it shows again.
		countdown.tick(200);
		assertFalse(countdown.hidden());
		// At 13 it stays visible; setFlash(0, 0) stops the flashing even back at 10.
		countdown.add(3);
		countdown.tick(300);
		assertFalse(countdown.hidden());
		countdown.add(-3);
		countdown.setFlash(0, 0);
		countdown.tick(300);
		assertFalse(countdown.hidden());
	}
}
