package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

/**
 * The league is a knock-out of 32 faces over five rounds. The user (face 31) always plays match 0
 * of the current round, as player 0; the winners of matches 2i and 2i + 1 meet in match i of the
 * next round.
 */
public final class League {

	/** Matches in each round. */
	public static final int[] matches = { 16, 8, 4, 2, 1 };
	/** Frames in a match of each round (best of). */
	public static final int[] frames = { 1, 1, 3, 3, 5 };
	private static final MatchResult[][] results = new MatchResult[5][];
	private static int round;
	private static final Random random = new Random();

	static {
		for (int r = 0; r < 5; r++) {
			results[r] = new MatchResult[matches[r]];
		}
	}

	public static int round() {
		return round;
	}

	public static MatchResult getResult(int r, int i) {
		return results[r][i];
	}

	public static void setResult(int r, int i, MatchResult result) {
		results[r][i] = result;
	}

	/**
	 * Draws a fresh knock-out: the user against a computer face in match 0, the other thirty
	 * computer faces paired at random. A cleared league is no longer active.
	 */
	public static void clear() {
		byte[] faces = new byte[31];
		for (int i = 0; i < 31; i++) {
			faces[i] = (byte) i;
		}
		for (int i = 30; i > 0; i--) {
			int j = random.nextInt(i + 1);
			byte t = faces[i];
			faces[i] = faces[j];
			faces[j] = t;
		}
		round = 0;
		results[0][0] = new MatchResult((byte) 31, faces[0], (byte) -1, (byte) -1);
		for (int i = 1; i < 16; i++) {
			results[0][i] = new MatchResult(faces[i * 2 - 1], faces[i * 2], (byte) -1, (byte) -1);
		}
		for (int r = 1; r < 5; r++) {
			for (int i = 0; i < matches[r]; i++) {
				results[r][i] = null;
			}
		}
		Settings.leagueActive = false;
	}

	/**
	 * Called when the user's match is decided. Plays out the other matches of the round by the
	 * faces' skills; then, if the user won, draws the next round and stores the league, or after
	 * the final marks the game event won (0x200000). A lost match needs nothing more: the match
	 * ends the game.
	 */
	public static void finishRound() {
		for (int i = 1; i < matches[round]; i++) {
			play(results[round][i], frames[round]);
		}
		MatchResult mine = results[round][0];
		if (mine.scores[0] <= mine.scores[1]) {
			return;
		}
		if (round == 4) {
			EventQueue.peekCurrent().addFlag(0x200000);
			return;
		}
		round++;
		for (int i = 0; i < matches[round]; i++) {
			results[round][i] = new MatchResult(results[round - 1][i * 2].winner(), results[round - 1][i * 2 + 1].winner(), (byte) -1, (byte) -1);
		}
		PoolCanvas.framesInMatch = frames[round];
		// no balls on the table, and the lag's bit: Continue starts the new match at its lag
		SaveData.eventFlags = 0x8000000;
		for (int i = 0; i < 17; i++) {
			SaveData.potted[i] = true;
		}
		Storage.save();
	}

	/**
	 * Each frame goes to a player with odds in proportion to the sum of the face's three skills.
	 */
	private static void play(MatchResult m, int frameCount) {
		int s0 = skill(m.players[0]);
		int s1 = skill(m.players[1]);
		m.scores[0] = 0;
		m.scores[1] = 0;
		while (m.scores[0] <= frameCount / 2 && m.scores[1] <= frameCount / 2) {
			m.scores[random.nextInt(s0 + s1) < s0 ? 0 : 1]++;
		}
	}

	private static int skill(int face) {
		byte[] stats = PoolCanvas.playerStats[face];
		return stats[0] + stats[1] + stats[2];
	}

	static void write(DataOutputStream out) throws IOException {
		out.writeByte(round);
		for (int r = 0; r <= round; r++) {
			for (int i = 0; i < matches[r]; i++) {
				MatchResult m = results[r][i];
				out.writeByte(m.players[0]);
				out.writeByte(m.players[1]);
				out.writeByte(m.scores[0]);
				out.writeByte(m.scores[1]);
			}
		}
	}

	static void read(DataInputStream in) throws IOException {
		round = in.readByte();
		for (int r = 0; r <= round; r++) {
			for (int i = 0; i < matches[r]; i++) {
				results[r][i] = new MatchResult(in.readByte(), in.readByte(), in.readByte(), in.readByte());
			}
		}
	}
}
