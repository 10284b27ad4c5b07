/*
 * Drives PoolCanvas's private static simulation and aim routines by reflection, on a table built
 * from fixed dimensions, with balls placed and struck directly. Each shot test runs stepSimulation
 * until it returns 0. It then checks ball positions and states, the replay tracks the steps
 * record, and the contacts, cushion hits and pots appended to EventQueue. setUp resets the shared
 * statics first: the event log, the position pool, the collision solver and 17 balls parked in
 * state 6. Only balls a test places take part. FixedMath's angle and root helpers are checked
 * alongside.
 */
package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.Test;

/**
 * Shot physics through PoolCanvas's own simulation loop (stepSimulation) and aim preview
 * (updateAimPreview), with the table PoolCanvas builds (buildCushions).
 */
public class PhysicsTest {
	private Ball[] balls;

	/**
	 * Looks up a private static PoolCanvas method by name and parameter types and invokes it with
	 * no receiver; an exception thrown inside arrives wrapped in InvocationTargetException.
	 */
	private static Object call(String name, Class[] types, Object[] args) throws Exception {
		Method m = PoolCanvas.class.getDeclaredMethod(name, types);
		m.setAccessible(true);
		return m.invoke(null, args);
	}

	@Before
	public void setUp() throws Exception {
		// Sound off and soundCount at zero keep sounds queued by earlier tests out of the run.
		Settings.soundOn = false;
		PoolCanvas.simulating = false;
		PoolCanvas.targetMask = 0xfffe;
		PoolCanvas.soundCount = 0;
		// Dimensions read by initPockets and buildCushions; the rebound test finds the far cushion
		// line at y 20647.
		PoolCanvas.tableDims = new int[] { 10125, 20647, 2976, 1392, 1808, 11376, 21881, 12240, 1984 };
		PoolCanvas.cushionPoints = new Position[25];
		call("initPockets", new Class[0], new Object[0]);
		call("buildCushions", new Class[0], new Object[0]);
		EventQueue.initialize();
		// Pool and solver are static, so they are reset here to keep leftovers of one test out of
		// the next.
		Position.initPool();
		CollisionSolver.reset();
		balls = new Ball[17];
		for (int i = 0; i < 17; i++) {
			balls[i] = new Ball(0);
			// z 4250 with state 6 is where a potted ball ends (see the pocket test), so unplaced
			// balls sit out of play.
			balls[i].setPosition(0, 0, 4250);
			balls[i].state = 6;
		}
	}

	private void place(int i, int x, int y) {
		// z -850 is the height a ball rests at on the cloth; state 0 puts it in play.
		balls[i].setPosition(x, y, -850);
		balls[i].state = 0;
	}

	// steps a shot to rest as simulateShot does; returns the number of steps
	private int run(int count) throws Exception {
		PoolCanvas.ballCount = count;
		// simTime restarts at 0, so event and track times count from this shot.
		TableView.simTime = 0;
		int steps = 0;
		while (((Integer) call("stepSimulation", new Class[] { Ball[].class, int.class }, new Object[] { balls, Integer.valueOf(count) })).intValue() != 0) {
			steps++;
			// The 500-step cap turns a shot that never settles into a failure instead of a hang.
			assertTrue("shot never ends", steps < 500);
		}
		return steps;
	}

	@Test
	public void anglesAndRoots() {
		// Vectors in each quadrant and near each axis, plus the tiny (-5, 4), where rounding
		// matters most.
		int[][] v = { { 0, 5000 }, { 3000, 4000 }, { 7000, -100 }, { -1, -9000 }, { -20000, 300 }, { -5, 4 } };
		for (int i = 0; i < v.length; i++) {
			int a = FixedMath.atan2(v[i][0], v[i][1]);
			int dx = FixedMath.dirX(a);
			int dy = FixedMath.dirY(a);
			long len = (long) Math.sqrt((double) v[i][0] * v[i][0] + (double) v[i][1] * v[i][1]);
			// along the vector, within a degree
			assertTrue(((long) dx * v[i][0] + (long) dy * v[i][1]) / len > 250);
			// The cross product over the length is the sine times 256; under 5 holds the angle to
			// about 1.1 degrees.
			assertTrue(Math.abs((long) dx * v[i][1] - (long) dy * v[i][0]) / len < 5);
		}
		// A full turn is 4096 and a unit is 256: atan2 takes x first, so (1, 0) is a quarter turn,
		// 1024.
		assertEquals(1024, FixedMath.atan2(1, 0));
		assertEquals(256, FixedMath.sin(1024));
		assertEquals(-256, FixedMath.cos(2048));
		// the spin screen keeps spin within radius 768 with these
		assertEquals(768, FixedMath.sqrt(768 * 768 >> 8));
		assertEquals(768, FixedMath.sqrt(589824 - 0 >> 8));
	}

	@Test
	public void struckCueBallSlowsAndStops() throws Exception {
		place(0, 0, -12594);
		// Angle 0 drives the ball toward positive y, so its speed is watched in vel.y.
		balls[0].strike(500, 0, 0, 0, 0);
		int speed = Integer.MAX_VALUE;
		int steps = 0;
		PoolCanvas.ballCount = 1;
		TableView.simTime = 0;
		while (balls[0].isMoving()) {
			call("stepSimulation", new Class[] { Ball[].class, int.class }, new Object[] { balls, Integer.valueOf(1) });
			// vel.y never grows between steps once the ball is struck.
			assertTrue(balls[0].vel.y <= speed);
			speed = balls[0].vel.y;
			assertTrue(++steps < 400);
		}
		// Over 50 steps rules out an instant stop; state 0 at z -850 means it came to rest on the
		// cloth.
		assertTrue(steps > 50);
		assertEquals(0, balls[0].state);
		assertEquals(-850, balls[0].pos.z);
		assertTrue(balls[0].pos.y > 0 && balls[0].pos.y <= 20647);
		// a soft shot rolls about a ball length
		place(0, 0, 0);
		// 1024, a quarter turn, points along positive x, so the soft shot is measured on x.
		balls[0].strike(150, 1024, 0, 0, 0);
		run(1);
		assertTrue(balls[0].pos.x > 800 && balls[0].pos.x < 3400);
		// the replay track starts again with the new shot
		Position p = new Position();
		balls[0].track.sample(0, p);
		// Time 0 gives (0, 0), the second shot's start, not the first shot's y of -12594.
		assertEquals(0, p.y);
		assertEquals(0, p.x);
	}

	@Test
	public void reboundOffFarCushionIsLoggedAsCushionThree() throws Exception {
		// Struck straight up from y 10000, the ball meets the far cushion and comes back below
		// 16000 with x unchanged.
		place(0, 3000, 10000);
		balls[0].strike(700, 0, 0, 0, 0);
		run(1);
		assertTrue(balls[0].pos.y < 16000);
		assertEquals(3000, balls[0].pos.x);
		// as judgeLag reads the lag: the cue ball's first cushion, and its number
		int hit = EventQueue.findFirstHit(0, 0, 512);
		assertEquals(3, EventQueue.getTarget(hit));
		// A second search from hit + 1 finding nothing shows the cushion was logged once.
		assertEquals(-1, EventQueue.findFirstHit(hit + 1, 0, 512));
		// and the replay track touched the cushion line
		Position p = new Position();
		int y = 0;
		// Sampling every 16 units, the highest y must lie within 47 of the line at 20647 and never
		// past it.
		for (int t = 0; t <= balls[0].track.lastTime; t += 16) {
			balls[0].track.sample(t, p);
			y = Math.max(y, p.y);
		}
		assertTrue(y > 20600 && y <= 20647);
	}

	@Test
	public void headOnContactPassesMotionOn() throws Exception {
		// The cue ball starts 2000 straight below ball 1; afterwards ball 1 is past 6000 and the
		// cue ball is still below -1000.
		place(0, 0, -2000);
		place(1, 0, 0);
		balls[0].strike(600, 0, 0, 0, 0);
		run(2);
		assertTrue(balls[1].pos.y > 6000);
		assertTrue(balls[0].pos.y < -1000);
		assertEquals(0, balls[1].pos.x);
		// the first contact, cue ball in slot 0
		int contact = EventQueue.findIndex(384, 0, 0);
		assertEquals(0, EventQueue.getEntry(contact).getSlot(0));
		assertEquals(1, EventQueue.getEntry(contact).getSlot(1));
		assertFalse(EventQueue.hasWrongFirstHit());
		assertEquals(1, balls[0].lastHit);
	}

	@Test
	public void fullBreakSpreadsRackAndLogsEachContactOnce() throws Exception {
		int[] modes = { 122, 123, 124 };
		for (int m = 0; m < modes.length; m++) {
			// setUp runs again for each mode, so no log or ball state carries over between racks.
			setUp();
			PoolCanvas.ballsA = balls;
			PoolCanvas.tablePoints = new int[14];
			PoolCanvas.screenHeight = 220;
			EventQueue.setCurrent(EventQueue.createLeagueGame(modes[m]));
			call("setupBallLayout", new Class[0], new Object[0]);
			place(0, 0, -12594);
			balls[0].strike(1500, 0, 0, 0, 0);
			run(PoolCanvas.ballCount);
			// the rack passes the hit on within one instant, yet each pair is one contact
			int i = EventQueue.findIndex(384, 0, 0);
			int time = EventQueue.getEntry(i).getTime();
			String pairs = " ";
			// Walks the contacts sharing the first contact's time; each pair is searched with a
			// leading space, so "1-2 " cannot match inside "11-2 ".
			for (; i != -1 && EventQueue.getEntry(i).getTime() == time; i = EventQueue.findIndex(384, 0, i + 1)) {
				String pair = EventQueue.getEntry(i).getSlot(0) + "-" + EventQueue.getEntry(i).getSlot(1) + " ";
				assertEquals(pairs + pair, -1, pairs.indexOf(" " + pair));
				pairs += pair;
			}
			// Pairs take four to six characters, so more than 40 means at least seven distinct
			// pairs at one instant.
			assertTrue(pairs, pairs.length() > 40);
			// a full-power break is legal by cushions alone: the judges' four entries after the first contact
			assertTrue(EventQueue.countCushionHits() >= 4);
			int spread = 0;
			for (i = PoolCanvas.ballCount - 1; i > 0; i--) {
				spread = Math.max(spread, Math.abs(balls[i].pos.x));
				for (int j = i - 1; j >= 0; j--) {
					// Mask 6 skips any ball with state bit 2 or 4 set, including potted state 6;
					// no two remaining balls may overlap.
					if (((balls[i].state | balls[j].state) & 6) == 0) {
						assertEquals(0, balls[i].touches(balls[j]));
					}
				}
			}
			// Some ball ends more than 6000 from the centre line, so the rack really spread.
			assertTrue(spread > 6000);
		}
	}

	@Test
	public void ballReachingPocketIsPottedAndLogged() throws Exception {
		place(0, -5000, -5000);
		place(3, 9000, 19500);
		// Ball 3 starts near a corner, moving 2000 in both x and y; state 1 marks it as moving.
		balls[3].setVelocity(2000, 2000, 0);
		balls[3].state = 1;
		run(4);
		// It ends potted at z 4250, logged against pocket 5, and its bit, 8, is the only one in
		// the potted mask.
		assertEquals(6, balls[3].state);
		assertEquals(4250, balls[3].pos.z);
		int pot = EventQueue.findPot(0, 3);
		assertTrue(pot != -1);
		assertEquals(5, EventQueue.getTarget(pot));
		assertEquals(1 << 3, EventQueue.getPottedMask());
		// the replay sees it fall, then go
		Position p = new Position();
		// 100 after the pot time the track gives state 5, and at its end state 6; lastTime never
		// passes the simulation clock.
		assertEquals(5, balls[3].track.sample(EventQueue.getEntry(pot).getTime() + 100, p));
		assertEquals(6, balls[3].track.sample(balls[3].track.lastTime, p));
		assertTrue(balls[3].track.lastTime <= TableView.simTime);
	}

	@Test
	public void previewFindsFirstBallWithoutMovingAny() throws Exception {
		PoolCanvas.ballsA = balls;
		// The preview runs a separate cue ball, marked aimOnly, through ballsB beside the real
		// balls 1 to 16.
		PoolCanvas.cueBall = new Ball(0);
		PoolCanvas.cueBall.aimOnly = true;
		PoolCanvas.ballsB = new Ball[17];
		PoolCanvas.ballsB[0] = PoolCanvas.cueBall;
		for (int i = 1; i < 17; i++) {
			PoolCanvas.ballsB[i] = balls[i];
		}
		// Ball 1 is off the line at x 5000, ball 2 dead ahead at y 8000, and ball 3 behind it.
		place(0, 0, -10000);
		place(1, 5000, 0);
		place(2, 0, 8000);
		place(3, 0, 12000);
		PoolCanvas.ballCount = 4;
		PoolCanvas.aimAngle = 0;
		call("updateAimPreview", new Class[0], new Object[0]);
		assertEquals(2, PoolCanvas.aimHitBall);
		// A head-on hit gives deflection 256; the preview cue ball stops at 6300, 1700 short of
		// ball 2.
		assertEquals(256, PoolCanvas.aimDeflection);
		assertEquals(-850, PoolCanvas.cueBall.pos.z);
		assertEquals(6300, PoolCanvas.cueBall.pos.y);
		// No real ball moves or changes state, and no event is logged.
		for (int i = 1; i < 4; i++) {
			assertEquals(0, balls[i].state);
			assertEquals(0, balls[i].vel.y);
		}
		assertEquals(8000, balls[2].pos.y);
		assertEquals(-10000, balls[0].pos.y);
		assertEquals(-1, EventQueue.findIndex(0x80, 0, 0));
		// a thin cut: deflection well under head-on
		PoolCanvas.aimAngle = FixedMath.atan2(1600, 18000);
		call("updateAimPreview", new Class[0], new Object[0]);
		assertEquals(2, PoolCanvas.aimHitBall);
		assertTrue(PoolCanvas.aimDeflection < 120);
		// nothing on the line: no ball
		PoolCanvas.aimAngle = 3072;
		call("updateAimPreview", new Class[0], new Object[0]);
		assertEquals(-1, PoolCanvas.aimHitBall);
	}
}
