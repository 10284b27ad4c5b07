package unnamed;

/**
 * Ball-ball contacts: the earliest contact within the part of a step left (from what each ball's
 * collide found), and the contact itself between equal masses.
 */
public final class CollisionSolver {

	// contacts one step may resolve; past it balls pass for the rest of the step
	private static final int LIMIT = 200;
	/**
	 * A ball hit at this very time touches the balls within this gap, and a pushing ball hits all
	 * the balls within it at once: a rack passes a hit on in one instant, rather than only along
	 * its rows.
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
	// closing speed of each ball that resolve's pusher hits
	private static final int[] speeds = new int[17];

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
	 * The pair from findNext. The one faster along their line of centres pushes, and hits at once
	 * every ball within TOUCH that it closes on (a rack takes a hit as one body): along each line
	 * of centres, in proportion to the closing speed there, scaled so that no energy is lost
	 * (restitution 1; a lone pair exchanges the parts of their velocities along that line). Roll
	 * spin stays; a pair already parting is left alone.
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
		int h = first;
		int other = second;
		if ((long) normal.x * (a.vel.x + b.vel.x) + (long) normal.y * (a.vel.y + b.vel.y) < 0) {
			h = second;
			other = first;
		}
		Ball p = balls[h];
		int hit = 0;
		long sum = 0;
		long px = 0;
		long py = 0;
		for (int k = PoolCanvas.ballCount - 1; k >= 0; k--) {
			Ball o = balls[k];
			long dx = o.pos.x - p.pos.x;
			long dy = o.pos.y - p.pos.y;
			long reach = p.radius + o.radius + TOUCH;
			if (k == other || k != h && (o.state & 6) == 0 && dx * dx + dy * dy <= reach * reach) {
				int c = lineSpeed(p, o);
				if (c > 0 || k == other) {
					c = Math.max(c, 0);
					speeds[k] = c;
					hit |= 1 << k;
					sum += (long) c * c;
					px += c * normal.x;
					py += c * normal.y;
				}
			}
		}
		// 1 << 16 stands for 1: 2 * sum / (|sum of c * normal|^2 + sum) keeps the energy
		long den = (px * px + py * py >> 16) + sum;
		int scale = den == 0 ? 0 : (int) ((sum << 17) / den);
		push(balls, h, other, scale);
		for (int k = PoolCanvas.ballCount - 1; k >= 0; k--) {
			if ((hit & 1 << k) != 0 && k != other) {
				push(balls, h, k, scale);
			}
		}
		p.lastHit = other;
	}

	// closing speed of p on o along their line of centres, which it leaves in normal (256 long)
	private static int lineSpeed(Ball p, Ball o) {
		o.pos.subtract(p.pos, normal);
		normal.normalize();
		return (p.vel.x - o.vel.x) * normal.x + (p.vel.y - o.vel.y) * normal.y >> 8;
	}

	/**
	 * The part of resolve's hit from ball h to ball k; at least 1, rounded, so that a grazing pair
	 * still parts. Logs the contact at TableView.simTime, lower slot first, and queues the click
	 * (track 3, variant 0..2 by strength): once a pair, though a rack passes a hit to and fro
	 * within one instant.
	 */
	private static void push(Ball[] balls, int h, int k, int scale) {
		Ball p = balls[h];
		Ball o = balls[k];
		lineSpeed(p, o);
		int j = (int) ((long) speeds[k] * scale >> 16) + 1;
		p.vel.x -= j * normal.x + 128 >> 8;
		p.vel.y -= j * normal.y + 128 >> 8;
		o.vel.x += j * normal.x + 128 >> 8;
		o.vel.y += j * normal.y + 128 >> 8;
		p.state |= 1;
		o.state |= 1;
		o.lastHit = h;
		if (p.hitAt != TableView.simTime) {
			p.touched = 0;
		}
		if (o.hitAt != TableView.simTime) {
			o.touched = 0;
		}
		p.hitAt = TableView.simTime;
		o.hitAt = TableView.simTime;
		Ball high = balls[Math.max(h, k)];
		int low = Math.min(h, k);
		if ((high.touched & 1 << low) == 0) {
			high.touched |= 1 << low;
			at.set(p.pos.x + o.pos.x >> 1, p.pos.y + o.pos.y >> 1, p.pos.z);
			EventQueue.addContact(low, Math.max(h, k), TableView.simTime, at);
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
