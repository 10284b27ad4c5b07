package unnamed;

/**
 * Ball-ball contacts: the earliest contact within the part of a step left (from what each ball's
 * collide found), and the contact itself between equal masses.
 */
public final class CollisionSolver {

	// contacts one step may resolve; past it balls pass for the rest of the step
	private static final int LIMIT = 200;
	/**
	 * A ball hit at this very time touches the balls within this gap: a rack passes a hit on at
	 * once, the glancing contacts first, rather than only along its rows.
	 */
	private static final int TOUCH = 64;
	// closing speed of the last hitTime found, to order contacts at the same time
	static int closing;
	private static int first = -1;
	private static int second = -1;
	private static int next;
	private static int contacts;
	private static final Position normal = new Position();
	private static final Position at = new Position();

	private CollisionSolver() {
	}

	public static void reset() {
		first = -1;
		second = -1;
		next = 0;
		contacts = 0;
	}

	static void beginStep() {
		contacts = 0;
	}

	/**
	 * Takes the earliest contact the balls' collide calls found (and clears them); true when one
	 * lies within remaining, at nextTime().
	 */
	public static boolean findNext(Ball[] balls, int time, int remaining) {
		int best = remaining + 1;
		first = -1;
		int slowest = 0;
		for (int i = balls.length - 1; i >= 0; i--) {
			Ball b = balls[i];
			if (b.hitTime < best || b.hitTime == best && b.hitClosing < slowest) {
				best = b.hitTime;
				slowest = b.hitClosing;
				first = i;
				second = b.hitWith;
			}
			b.hitTime = Integer.MAX_VALUE;
		}
		if (first < 0 || contacts >= LIMIT) {
			return false;
		}
		next = time + best;
		return true;
	}

	public static int nextTime() {
		return next;
	}

	/**
	 * The pair from findNext: the parts of their velocities along the line of centres are
	 * exchanged (31/32 of it: restitution 15/16), their roll spin stays; a pair already parting is left alone.
	 * Logs the contact at TableView.simTime, lower slot first, and queues the click (track 3,
	 * variant 0..2 by strength): once a pair, though a rack passes a hit to and fro within one
	 * instant.
	 */
	public static void resolve(Ball[] balls) {
		Ball a = balls[first];
		Ball b = balls[second];
		contacts++;
		b.pos.subtract(a.pos, normal);
		// closing, as contactTime sees it
		if ((long) normal.x * (a.vel.x - b.vel.x) + (long) normal.y * (a.vel.y - b.vel.y) <= 0) {
			return;
		}
		normal.normalize();
		int vn = (a.vel.x - b.vel.x) * normal.x + (a.vel.y - b.vel.y) * normal.y;
		// 31/32 of the closing speed (restitution 15/16); at least 1, rounded, so that a grazing pair still parts
		int j = vn > 0 ? (vn >> 8) * 31 / 32 + 1 : 1;
		a.vel.x -= j * normal.x + 128 >> 8;
		a.vel.y -= j * normal.y + 128 >> 8;
		b.vel.x += j * normal.x + 128 >> 8;
		b.vel.y += j * normal.y + 128 >> 8;
		a.state |= 1;
		b.state |= 1;
		a.lastHit = second;
		b.lastHit = first;
		if (a.hitAt != TableView.simTime) {
			a.touched = 0;
		}
		if (b.hitAt != TableView.simTime) {
			b.touched = 0;
		}
		a.hitAt = TableView.simTime;
		b.hitAt = TableView.simTime;
		if ((a.touched & 1 << second) == 0) {
			a.touched |= 1 << second;
			at.set(a.pos.x + b.pos.x >> 1, a.pos.y + b.pos.y >> 1, a.pos.z);
			EventQueue.addSpecialEvent(Math.min(first, second), Math.max(first, second), TableView.simTime, at);
			PoolCanvas.queueSound(3, j > 6000 ? 2 : j > 1500 ? 1 : 0, TableView.simTime);
		}
	}

	/**
	 * Time until a and b, moving straight, come within their radii (or TOUCH more, when one was hit
	 * just now), if that is within limit and they are closing; else Integer.MAX_VALUE.
	 */
	static int contactTime(Ball a, Ball b, int limit) {
		int dist = a.radius + b.radius;
		int t = Integer.MAX_VALUE;
		if (a.hitAt == TableView.simTime || b.hitAt == TableView.simTime) {
			t = hitTime(b.pos.x - a.pos.x, b.pos.y - a.pos.y, b.vel.x - a.vel.x, b.vel.y - a.vel.y, dist + TOUCH, 0);
		}
		return t == 0 ? 0 : hitTime(b.pos.x - a.pos.x, b.pos.y - a.pos.y, b.vel.x - a.vel.x, b.vel.y - a.vel.y, dist, limit);
	}

	// the same for a point at (dx, dy) from a centre, moving at (vx, vy) relative to it
	static int hitTime(long dx, long dy, long vx, long vy, long dist, int limit) {
		long b = dx * vx + dy * vy;
		closing = (int) (-b >> 8);
		if (b >= 0 || Math.max(Math.abs(dx), Math.abs(dy)) - dist > (Math.abs(vx) + Math.abs(vy)) * limit >> 12) {
			return Integer.MAX_VALUE;
		}
		long c = dx * dx + dy * dy - dist * dist;
		if (c <= 0) {
			return 0;
		}
		long a = vx * vx + vy * vy;
		long disc = b * b - a * c;
		if (disc < 0) {
			return Integer.MAX_VALUE;
		}
		long t = (-b - FixedMath.isqrt(disc) << 12) / a;
		return t <= limit ? (int) t : Integer.MAX_VALUE;
	}
}
