package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Before;
import org.junit.Test;

public class AiPlayerTest {

	private final Ball[] balls = new Ball[17];
	private final Position target = new Position();
	private final Position aim = new Position();

	@Before
	public void setUp() {
		for (int i = 0; i < 17; i++) {
			balls[i] = new Ball(0);
			balls[i].setPosition(0, 0, 4250);
			balls[i].state = 6;
		}
		// the pockets and directions of PoolCanvas.initPockets
		int[] p = { -10125, -20647, 181, 181, -10125, 0, 256, 0, -10125, 20647, 181, -181, 10125, -20647, -181, 181, 10125, 0,
				-256, 0, 10125, 20647, -181, -181 };
		Position[] pockets = new Position[6];
		Position[] dirs = new Position[6];
		for (int i = 0; i < 6; i++) {
			pockets[i] = new Position(p[i * 4], p[i * 4 + 1], -850);
			dirs[i] = new Position(p[i * 4 + 2], p[i * 4 + 3], 0);
		}
		AiPlayer.init(16, 6, pockets, dirs, balls, 850);
	}

	private void place(int i, int x, int y) {
		balls[i].setPosition(x, y, -850);
		balls[i].state = 0;
	}

	// the ball whose position aimAt wrote into target
	private int chosen() {
		AiPlayer.aimAt(target, aim);
		for (int i = 1; i < 16; i++) {
			if ((balls[i].state & 6) == 0 && balls[i].pos.x == target.x && balls[i].pos.y == target.y) {
				return i;
			}
		}
		return -1;
	}

	@Test
	public void straightPotAimsAtGhostPointAndStrikesTheSameShotTwice() {
		place(0, -5000, 0);
		place(1, 5000, 0);
		AiPlayer.planInPlace(2, 100);
		assertEquals(1, chosen());
		// the ghost ball touches ball 1 on the side away from the middle pocket at +x
		assertEquals(8300, aim.x, 4);
		assertEquals(0, aim.y);
		Ball simulated = new Ball(0);
		Ball shown = new Ball(0);
		AiPlayer.strike(simulated);
		AiPlayer.strike(shown);
		assertTrue(simulated.vel.x > 0);
		assertEquals(0, simulated.vel.y);
		assertEquals(simulated.vel.x, shown.vel.x);
	}

	@Test
	public void neverChoosesAnIllegalBall() {
		// the black is the easiest pot but the table is open (not the black)
		place(0, -5000, 0);
		place(8, 5000, 0);
		place(3, -5000, 12000);
		AiPlayer.planInPlace(0x6000FEFE, 100);
		assertEquals(3, chosen());
		// random layouts, both groups, nine ball and the black
		Random random = new Random(7);
		int[] masks = { 0x200000FE, 0x4000FE00, 2, 1 << 5, 0x20000100 };
		for (int n = 0; n < 60; n++) {
			setUp();
			for (int i = 0; i < 16; i++) {
				place(i, random.nextInt(18000) - 9000, i * 2500 - 19000);
			}
			int mask = masks[n % 5];
			if (n % 2 == 0) {
				AiPlayer.planInPlace(mask, random.nextInt(101));
			} else {
				AiPlayer.plan(mask, 0, random.nextInt(101), 50);
			}
			int ball = chosen();
			assertTrue("ball " + ball + " mask " + mask, ball > 0 && (mask & 1 << ball) != 0);
		}
	}

	@Test
	public void blockedPocketIsNotPlayed() {
		place(0, -5000, 0);
		place(1, 5000, 0);
		place(3, -5000, 10000);
		AiPlayer.planInPlace(2 | 8, 100);
		assertEquals(1, chosen());
		// ball 2 sits between ball 1 and the middle pocket
		place(2, 7500, 0);
		AiPlayer.planInPlace(2 | 8, 100);
		assertEquals(3, chosen());
	}

	@Test
	public void ballInHandStaysInItsZone() {
		for (int zone = 0; zone < 2; zone++) {
			PoolCanvas.cueZone = zone;
			setUp();
			place(0, 0, 5000);
			place(2, -6000, 9000);
			place(9, 0, -18000);
			AiPlayer.plan(4, 0, 100, 50);
			assertEquals(2, chosen());
			assertPlacedIn(zone);
			// no pot anywhere (ball 1 ringed by 2..7): the cue ball must still go to a free place
			setUp();
			place(0, 0, 5000);
			place(1, 0, 0);
			for (int i = 2; i < 8; i++) {
				place(i, FixedMath.sin(i * 683) * 1720 >> 8, FixedMath.cos(i * 683) * 1720 >> 8);
			}
			// on the first place tried
			place(8, -9275, -19797);
			AiPlayer.plan(2, 0, 100, 50);
			assertPlacedIn(zone);
		}
	}

	private void assertPlacedIn(int zone) {
		Position cue = balls[0].pos;
		// clampCuePosition's limits
		assertTrue(cue.y >= -20637 && cue.y <= (zone == 0 ? -11173 : 20637));
		assertTrue(cue.x >= -10115 && cue.x <= 10115);
		for (int i = 1; i < 16; i++) {
			assertEquals(0, balls[i].touches(balls[0]));
		}
	}

	@Test
	public void lagIsStruckStraightUpTheTable() {
		PoolCanvas.playerFaces[1] = 0;
		place(0, 0, -12594);
		AiPlayer.planLag();
		AiPlayer.strike(balls[0]);
		assertEquals(0, balls[0].vel.x);
		assertTrue(balls[0].vel.y > 0);
		assertEquals(0, FixedMath.dirX(PoolCanvas.aimAngle));
		assertTrue(FixedMath.dirY(PoolCanvas.aimAngle) > 0);
	}
}
