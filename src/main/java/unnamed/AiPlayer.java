package unnamed;

import java.util.Random;

/**
 * The computer player. A plan picks a legal ball, a pocket, the aim (with the player's error) and
 * the power; aimAt hands out the ball's position and the vector from the cue ball to the
 * ghost-ball point (takeShot passes TableView.aiTarget() and aiAim()), and strike plays that same
 * shot on any cue ball, so the simulated shot (ballsC) and the shown one (ballsA) agree.
 */
public final class AiPlayer {

	private static int ballCount;
	private static int pocketCount;
	private static Position[] pocketDirs;
	private static Ball[] balls;
	private static int radius;
	private static final Random random = new Random();
	// the planned shot: target ball, aim vector, power and angle (4096 a turn)
	private static int targetBall;
	private static int aimX;
	private static int aimY;
	private static int shotPower;
	private static int shotAngle;
	// where the object ball is sent: HOLE units into each pocket (Ball drops it near the target
	// behind the pocket)
	private static final int HOLE = 900;
	private static int[] holeX;
	private static int[] holeY;
	// cosine (256 = 1.0) of the widest angle from a pocket's direction that the jaws take
	private static final int JAW = 154;
	// bit p of open[i]: ball i has a clear path to pocket p
	private static final int[] open = new int[17];
	// best pot of the last search: cost, ball, ghost point and strike power
	private static int bestCost;
	private static int bestBall;
	private static int ghostX;
	private static int ghostY;
	private static int bestPower;

	/**
	 * Takes the table: the balls (index 0 the cue ball, read when planning), the pockets and the
	 * direction from each pocket into the table (256 = 1.0).
	 */
	public static void init(int count, int pocketTotal, Position[] pocketPositions, Position[] pocketDirections, Ball[] ballSet, int ballRadius) {
		ballCount = count;
		pocketCount = pocketTotal;
		pocketDirs = pocketDirections;
		balls = ballSet;
		radius = ballRadius;
		holeX = new int[pocketTotal];
		holeY = new int[pocketTotal];
		for (int p = 0; p < pocketTotal; p++) {
			holeX[p] = pocketPositions[p].x - (pocketDirections[p].x * HOLE >> 8);
			holeY[p] = pocketPositions[p].y - (pocketDirections[p].y * HOLE >> 8);
		}
	}

	/**
	 * Ball in hand: puts the cue ball where the best pot is, inside the zone clampCuePosition
	 * allows (cueZone 0 stops at y -11173) and clear of the balls, then plans that pot. With no
	 * pot anywhere it stays put if its place is allowed, else takes the first free place.
	 * powerSkill raises the top power as applyPowerBonus does for a player.
	 */
	public static void plan(int targetMask, int gameType, int aimSkill, int powerSkill) {
		Position cue = balls[0].pos;
		int edge = 10125 - radius;
		int top = PoolCanvas.cueZone == 0 ? -11173 : 20647 - radius;
		int x0 = cue.x;
		int y0 = cue.y;
		boolean placed = y0 <= top && isFree(x0, y0, 0, 2 * radius + 20);
		int best = Integer.MAX_VALUE;
		findOpen(targetMask);
		for (int y = -20647 + radius; y <= top; y += 1900) {
			for (int x = -edge; x <= edge; x += 1855) {
				if (isFree(x, y, 0, 2 * radius + 20)) {
					cue.x = x;
					cue.y = y;
					search(targetMask);
					if (bestCost < best || !placed) {
						placed = true;
						best = bestCost;
						x0 = x;
						y0 = y;
					}
				}
			}
		}
		cue.x = x0;
		cue.y = y0;
		planShot(targetMask, aimSkill, 1500 + 1500 * powerSkill / 200);
	}

	/**
	 * Plans a shot from where the cue ball lies (also the break): the cheapest clear pot, else
	 * the nearest legal ball straight on.
	 */
	public static void planInPlace(int targetMask, int aimSkill) {
		findOpen(targetMask);
		planShot(targetMask, aimSkill, 1500);
	}

	/**
	 * Writes the planned target ball's position into target and the aim vector into aim, and
	 * strikes along it: the angle takeShot gives aimAngle from aim.
	 */
	public static void aimAt(Position target, Position aim) {
		target.copy(balls[targetBall].pos);
		aim.set(aimX, aimY, 0);
		shotAngle = FixedMath.atan2(aimX, aimY);
	}

	/**
	 * The lag: straight up the table off the far cushion (y +20647), hard enough to come back and
	 * stop near the y -20647 end. A weaker player misjudges the length more.
	 */
	public static void planLag() {
		// the computer is player 1
		int skill = PoolCanvas.getPlayerStat(PoolCanvas.playerFaces[1], 0);
		int y = balls[0].pos.y;
		// off the cushion the ball keeps 0.8 of its speed and slides again: it runs about 0.37
		// as far as it would have rolled on
		int dist = 20647 - y + (2 * 20647 - 600) * 700 / 256;
		dist += dist * (random.nextInt() % (101 - skill)) / 800;
		shotPower = powerFor(dist);
		// angle 0 is +y
		shotAngle = 0;
		PoolCanvas.aimAngle = shotAngle;
		PoolCanvas.power = Math.min(shotPower, 1500);
	}

	/**
	 * Strikes ball with the planned shot, without spin. Called for the simulation and again for
	 * the shown shot, so it draws nothing at random.
	 */
	public static void strike(Ball ball) {
		ball.strike(shotPower, shotAngle, 0, 0, 0);
	}

	/**
	 * Plans from the cue ball's place: the target ball, the aim vector with the aimSkill error and
	 * the power, at most maxPower.
	 */
	private static void planShot(int targetMask, int aimSkill, int maxPower) {
		Position cue = balls[0].pos;
		search(targetMask);
		if (bestBall < 0) {
			// no clear pot: the nearest legal ball straight on, one with a clear path first; a
			// ball touching others (the rack) is struck as hard as the player can
			int best = Integer.MAX_VALUE;
			for (int i = 1; i < ballCount; i++) {
				if (isLegal(targetMask, i)) {
					Position p = balls[i].pos;
					int d = Ball.length(p.x - cue.x, p.y - cue.y);
					int cost = isBlocked(cue.x, cue.y, p.x, p.y, i) ? d + 100000 : d;
					if (cost < best) {
						best = cost;
						bestBall = i;
						ghostX = p.x - (p.x - cue.x) * 2 * radius / d;
						ghostY = p.y - (p.y - cue.y) * 2 * radius / d;
						bestPower = isFree(p.x, p.y, i, 2 * radius + 200) ? powerFor(d + 24000) : maxPower;
					}
				}
			}
		}
		int ax = ghostX - cue.x;
		int ay = ghostY - cue.y;
		// aim error: up to (100 - aimSkill) / 2 of 1024 radians either way
		int e = random.nextInt() % ((100 - aimSkill) / 2 + 1);
		aimX = ax - ay * e / 1024;
		aimY = ay + ax * e / 1024;
		targetBall = bestBall;
		shotPower = Math.min(bestPower, maxPower);
		PoolCanvas.power = Math.min(shotPower, 1500);
	}

	/**
	 * Finds the cheapest pot from the cue ball's place among the pairs findOpen left: bestBall
	 * (-1 if none), its ghost point and power. The cost grows with the distances and the cut.
	 */
	private static void search(int targetMask) {
		Position cue = balls[0].pos;
		bestCost = Integer.MAX_VALUE;
		bestBall = -1;
		for (int i = 1; i < ballCount; i++) {
			for (int p = 0; p < pocketCount; p++) {
				if ((open[i] & 1 << p) != 0) {
					Position b = balls[i].pos;
					int dx = holeX[p] - b.x;
					int dy = holeY[p] - b.y;
					int l = Ball.length(dx, dy);
					int gx = b.x - dx * 2 * radius / l;
					int gy = b.y - dy * 2 * radius / l;
					int a = Ball.length(gx - cue.x, gy - cue.y);
					// cosine of the cut, 256 = straight
					int cos = (int) (((long) (gx - cue.x) * dx + (long) (gy - cue.y) * dy) * 256 / ((long) a * l + 1));
					if (cos >= 80) {
						int cost = (a + l) * 256 / cos;
						if (cost < bestCost && !isBlocked(cue.x, cue.y, gx, gy, i)) {
							bestCost = cost;
							bestBall = i;
							ghostX = gx;
							ghostY = gy;
							// the object ball, sliding off the contact, runs 4/7 as far as
							// the cue ball would roll on; 8000 to spare carries it into the jaws
							bestPower = powerFor(a + (l + 8000) * 7 / 4 * 256 / cos * 256 / cos);
						}
					}
				}
			}
		}
	}

	/**
	 * Marks, for each legal ball, the pockets it can roll into: no other object ball near the line
	 * and an approach the jaws take (within 53 degrees of the pocket's direction).
	 */
	private static void findOpen(int targetMask) {
		for (int i = 1; i < ballCount; i++) {
			open[i] = 0;
			if (isLegal(targetMask, i)) {
				Position b = balls[i].pos;
				for (int p = 0; p < pocketCount; p++) {
					int dx = holeX[p] - b.x;
					int dy = holeY[p] - b.y;
					if (-(dx * pocketDirs[p].x + dy * pocketDirs[p].y) >= Ball.length(dx, dy) * JAW && !isBlocked(b.x, b.y, holeX[p], holeY[p], i)) {
						open[i] |= 1 << p;
					}
				}
			}
		}
	}

	private static boolean isLegal(int targetMask, int i) {
		return (targetMask & 1 << i) != 0 && (balls[i].state & 6) == 0;
	}

	/**
	 * True when an object ball on the table, other than skip, lies within two radii of the
	 * segment (x1, y1)-(x2, y2).
	 */
	private static boolean isBlocked(int x1, int y1, int x2, int y2, int skip) {
		long sx = x2 - x1;
		long sy = y2 - y1;
		long ss = sx * sx + sy * sy + 1;
		long r2 = 4L * radius * radius;
		for (int j = 1; j < ballCount; j++) {
			if (j != skip && (balls[j].state & 6) == 0) {
				long px = balls[j].pos.x - x1;
				long py = balls[j].pos.y - y1;
				long t = (px * sx + py * sy) * 1024 / ss;
				t = t < 0 ? 0 : t > 1024 ? 1024 : t;
				px -= sx * t / 1024;
				py -= sy * t / 1024;
				if (px * px + py * py < r2) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * True when no object ball but skip lies within gap of (x, y).
	 */
	private static boolean isFree(int x, int y, int skip, int gap) {
		for (int j = 1; j < ballCount; j++) {
			if (j != skip && (balls[j].state & 6) == 0 && Ball.length(balls[j].pos.x - x, balls[j].pos.y - y) < gap) {
				return false;
			}
		}
		return true;
	}

	/**
	 * The strike power that rolls the cue ball dist units on open cloth (Ball: about 4 * root).
	 */
	private static int powerFor(int dist) {
		return FixedMath.sqrt(dist) >> 2;
	}
}
