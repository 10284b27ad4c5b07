package unnamed;

/**
 * The record of one ball through a simulation: its position and state at each capture time
 * (TableView.simTime units), which the replay samples. A capture earlier than the last one starts
 * a new record. For an aim-only ball it also holds the result of its aim sweep.
 */
public final class BallTrack {

	public int lastTime;
	// time from the start of the aim sweep to where the ball stops: first contact or cushion
	public int stopTime;
	// on the track of the ball the aim line hits: the line of centres from the cue ball at contact
	public Position hitPoint = new Position();
	// slot of the ball in its set, from capture
	int index;
	Ball ball;
	int hits;
	int firstHit = -1;
	Ball hitBall;
	int swept;
	private int count;
	private int[] data = new int[80];

	public void clear() {
		count = 0;
		lastTime = 0;
		hits = 0;
		firstHit = -1;
		hitBall = null;
	}

	public void capture(int i, Ball b) {
		index = i;
		ball = b;
		add(TableView.simTime, b);
	}

	/**
	 * Five ints per sample: time, x, y, z, state. A ball that keeps still holds two samples, the
	 * later one's time moving on.
	 */
	void add(int time, Ball b) {
		if (count > 0 && time < lastTime) {
			count = 0;
		}
		int at = count * 5;
		if (count > 0 && time == lastTime) {
			at -= 5;
		} else if (count > 1 && same(at - 5, b) && same(at - 10, b)) {
			at -= 5;
		} else if (at == data.length) {
			int[] grown = new int[at * 2];
			System.arraycopy(data, 0, grown, 0, at);
			data = grown;
		}
		data[at] = time;
		data[at + 1] = b.pos.x;
		data[at + 2] = b.pos.y;
		data[at + 3] = b.pos.z;
		data[at + 4] = b.state;
		count = at / 5 + 1;
		lastTime = time;
	}

	private boolean same(int at, Ball b) {
		return data[at + 1] == b.pos.x && data[at + 2] == b.pos.y && data[at + 3] == b.pos.z && data[at + 4] == b.state;
	}

	/**
	 * Writes where the ball was at time (moving straight between captures; after the last capture,
	 * the last position) and returns its state bits then. Needs at least one capture.
	 */
	public int sample(int time, Position out) {
		int at = 0;
		while (at + 5 < count * 5 && data[at + 5] <= time) {
			at += 5;
		}
		int x = data[at + 1];
		int y = data[at + 2];
		int z = data[at + 3];
		if (at + 5 < count * 5 && time > data[at]) {
			int span = data[at + 5] - data[at];
			int part = time - data[at];
			x += (int) ((long) (data[at + 6] - x) * part / span);
			y += (int) ((long) (data[at + 7] - y) * part / span);
			z += (int) ((long) (data[at + 8] - z) * part / span);
		}
		out.set(x, y, z);
		return data[at + 4];
	}

	// number of balls the aim sweep touched first (more than one when they touch at once)
	public int countHits() {
		return hits;
	}

	public int firstHitBall() {
		return firstHit;
	}

	/**
	 * Contact with the ball at pos moving at vel: that ball's hitPoint becomes the line of centres
	 * from this track's ball, and this ball's vel becomes its velocity relative to it.
	 */
	public void setHit(Position pos, Position vel) {
		pos.subtract(ball.pos, hitBall.track.hitPoint);
		ball.vel.subtract(vel, ball.vel);
	}

	/**
	 * Puts the balls the last aim sweep looked at, other than this track's ball, back as their
	 * tracks last captured them.
	 */
	public void restore(Ball[] balls) {
		for (int i = swept - 1; i >= 0; i--) {
			Ball b = balls[i];
			if (b != ball) {
				b.state = b.track.sample(b.track.lastTime, b.pos);
			}
		}
	}
}
