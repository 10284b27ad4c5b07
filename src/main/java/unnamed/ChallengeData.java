package unnamed;

/**
 * The thirteen challenges. 0..5 are trick shots in US eight ball (mode 123), passed by one shot
 * that sets the goal bits without a foul; 6..12 clear a full rack of their mode before the time
 * runs out.
 */
public final class ChallengeData {

	/** Game mode of each challenge: 122 nine ball, 123 US and 124 UK eight ball. */
	public static final int[] modes = { 123, 123, 123, 123, 123, 123, 122, 123, 124, 122, 123, 124, 123 };
	/** Seconds on the clock, -1 for none. */
	public static final int[] timeLimits = { -1, -1, -1, -1, -1, -1, 180, 300, 300, 120, 240, 240, 180 };
	/**
	 * Shot bits that the trick shots ask for, as addPot marks a pot and scorePot copies it to
	 * the shot: 2 another object ball set the potted ball moving (combination), 1 it came off a
	 * cushion (double), 16 it kissed another ball on its way, 4 the cue ball came off a cushion
	 * first, 8 the cue ball came off another ball first (cannon), 1024 two balls in one shot.
	 */
	public static final int[] goals = { 2, 1, 16, 4, 8, 1024 };
	/** Scores for bronze, silver and gold. */
	public static final int[][] targets = { { 0, 0, 0 }, { 0, 0, 0 }, { 0, 0, 0 }, { 0, 0, 0 }, { 0, 0, 0 }, { 0, 0, 0 },
			{ 600, 1200, 2000 }, { 1200, 2500, 4000 }, { 1200, 2500, 4000 }, { 800, 1500, 2400 }, { 1500, 3000, 4500 },
			{ 1500, 3000, 4500 }, { 2000, 3500, 5000 } };
	public static final int[] survivalTargets = { 1500, 4000, 8000 };
	/**
	 * Trick shot tables: cue ball x, y, then ball, x, y for each object ball. Pockets as in
	 * PoolCanvas.pocketPositions: 0..2 at x -10125, 3..5 at x 10125, with y -20647, 0, 20647.
	 */
	private static final int[][] layouts = {
			// 0: ball 5 drives ball 11 into pocket 5
			{ -1275, 5447, 5, 3525, 11847, 11, 6525, 15847 },
			// 1: ball 3 off the +x cushion into pocket 1
			{ -600, 5200, 3, 6000, 4000 },
			// 2: ball 4 glances off ball 10 into pocket 5
			{ 4715, 7747, 4, 5561, 13687, 10, 5105, 19007 },
			// 3: ball 2 hides ball 7: the cue ball goes off the -x cushion to pot it in pocket 5
			{ 1500, 12000, 7, 7500, 18000, 2, 4100, 14200 },
			// 4: the cue ball glances off ball 13 and pots ball 6 in pocket 5
			{ -6585, 12532, 13, -615, 10467, 6, 6925, 18247 },
			// 5: ball 6 into pocket 4, then the cue ball runs on and cuts ball 9 into pocket 5
			{ -107, -6000, 6, 7593, 0, 9, 7000, 17000 } };

	/**
	 * Places the balls of a challenge over the rack that setupBallLayout made for its mode, and
	 * returns the number of balls to simulate. Timed challenges keep that rack.
	 */
	public static int setupBalls(Ball[] balls, int index) {
		if (index >= 6) {
			return modes[index] == 122 ? 10 : 16;
		}
		int[] layout = layouts[index];
		for (int i = 1; i < 17; i++) {
			balls[i].state |= 6;
			balls[i].setPosition(0, 0, 4250);
		}
		balls[0].setPosition(layout[0], layout[1], -850);
		int count = 1;
		for (int k = 2; k < layout.length; k += 3) {
			Ball ball = balls[layout[k]];
			ball.state = 0;
			ball.setPosition(layout[k + 1], layout[k + 2], -850);
			count = Math.max(count, layout[k] + 1);
		}
		return count;
	}
}
