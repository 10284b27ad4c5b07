package unnamed;

/**
 * One knock-out match: the two faces and the frames each has won (-1 while it is unplayed).
 */
public final class MatchResult {

	public final byte[] players;
	public final byte[] scores;

	public MatchResult(byte p0, byte p1, byte s0, byte s1) {
		players = new byte[] { p0, p1 };
		scores = new byte[] { s0, s1 };
	}

	/**
	 * The face that won; only meaningful once the match is decided.
	 */
	byte winner() {
		return scores[0] > scores[1] ? players[0] : players[1];
	}
}
