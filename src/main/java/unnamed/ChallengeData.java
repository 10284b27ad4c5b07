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
	 * Shot bits of the trick shots, as scorePot sets them: 1 long pot, 2 cut, 4 bank, 16 kiss,
	 * 8 combination, 1024 two balls in one shot.
	 */
	public static final int[] goals = { 1, 2, 4, 16, 8, 1024 };
	/** Scores for bronze, silver and gold. */
	public static final int[][] targets = { { 0, 0, 0 }, { 0, 0, 0 }, { 0, 0, 0 }, { 0, 0, 0 }, { 0, 0, 0 }, { 0, 0, 0 },
			{ 600, 1200, 2000 }, { 1200, 2500, 4000 }, { 1200, 2500, 4000 }, { 800, 1500, 2400 }, { 1500, 3000, 4500 },
			{ 1500, 3000, 4500 }, { 2000, 3500, 5000 } };
	public static final int[] survivalTargets = { 1500, 4000, 8000 };
	/**
	 * Trick shot tables: cue ball x, y, then ball, x, y for each object ball. The pockets are at
	 * x ±10125 and y 0, ±20647.
	 */
	private static final int[][] layouts = {
			// 0: long pot from below the centre into the top right corner
			{ -8556, -11027, 1, -5000, -5000 },
			// 1: thin cut along the top right corner
			{ -4000, 12000, 2, 8000, 16000 },
			// 2: bank off the right cushion into the left middle pocket
			{ -600, 5200, 3, 6000, 4000 },
			// 3: ball 4 glances off ball 10 into the top right corner
			{ 4715, 7747, 4, 5561, 13687, 10, 5105, 19007 },
			// 4: ball 5 drives ball 11 into the top right corner
			{ -1275, 5447, 5, 3525, 11847, 11, 6525, 15847 },
			// 5: ball 6 into the right middle pocket, then the cue ball cuts ball 9 into the top
			// right corner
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
