package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The league game as it stood after the last turn, the user's three skills and the credits.
 */
public final class SaveData {

	public static int mode;
	public static int[] scores = new int[2];
	public static int[] pots = new int[2];
	/** Flags of the shot event, with the lag's bit 0x8000000 while the lag decides the break. */
	public static int eventFlags;
	public static int player;
	public static int cueZone;
	public static int targetMask;
	public static boolean[] potted = new boolean[17];
	public static int[] ballX = new int[17];
	public static int[] ballY = new int[17];
	/** The user's skills, read as face 31's row of PoolCanvas.playerStats; at most 100. */
	public static int[] skills = new int[3];
	/** Training towards each skill's next point. */
	private static int[] training = new int[3];
	/** Training a skill needs for one point. */
	private static final int POINT = 500;
	public static int credits;

	/**
	 * Keeps the game and writes the saved record, so a league resumes at the last turn.
	 */
	public static void save(Ball[] balls, int turnPlayer, Counter[] scoreCounters, Counter[] potCounters, int zone, QueueEntry shotEvent, int mask, int gameMode) {
		mode = gameMode;
		player = turnPlayer;
		for (int i = 0; i < 2; i++) {
			scores[i] = scoreCounters[i].value;
			pots[i] = potCounters[i].value;
		}
		cueZone = zone;
		eventFlags = shotEvent.flags | (EventQueue.isLag() ? 0x8000000 : 0);
		targetMask = mask;
		for (int i = 0; i < 17; i++) {
			potted[i] = (balls[i].state & 6) != 0;
			ballX[i] = balls[i].pos.x;
			ballY[i] = balls[i].pos.y;
		}
		Storage.save();
	}

	/**
	 * Forgets the saved game; skills and credits stay.
	 */
	public static void clear() {
		mode = player = cueZone = eventFlags = targetMask = 0;
		for (int i = 0; i < 17; i++) {
			if (i < 2) {
				scores[i] = pots[i] = 0;
			}
			potted[i] = false;
			ballX[i] = ballY[i] = 0;
		}
	}

	/**
	 * Adds training to a skill; true when the skill goes up a point. A skill stops at 100.
	 */
	public static boolean trainSkill(int skill, int amount) {
		if (skills[skill] >= 100) {
			return false;
		}
		training[skill] += amount;
		if (training[skill] < POINT) {
			return false;
		}
		training[skill] -= POINT;
		skills[skill]++;
		return true;
	}

	/**
	 * First-start values: no saved game, no credits, and the user's row of PoolCanvas.playerStats
	 * as skills.
	 */
	static void reset() {
		clear();
		for (int i = 0; i < 3; i++) {
			skills[i] = PoolCanvas.playerStats[31][i];
		}
		training[0] = training[1] = training[2] = 0;
		credits = 0;
	}

	static void write(DataOutputStream out) throws IOException {
		out.writeByte(mode);
		out.writeByte(player);
		out.writeByte(cueZone);
		out.writeInt(eventFlags);
		out.writeInt(targetMask);
		for (int i = 0; i < 2; i++) {
			out.writeInt(scores[i]);
			out.writeInt(pots[i]);
		}
		for (int i = 0; i < 17; i++) {
			out.writeBoolean(potted[i]);
			out.writeInt(ballX[i]);
			out.writeInt(ballY[i]);
		}
		for (int i = 0; i < 3; i++) {
			out.writeByte(skills[i]);
			out.writeShort(training[i]);
		}
		out.writeInt(credits);
	}

	static void read(DataInputStream in) throws IOException {
		mode = in.readUnsignedByte();
		player = in.readByte();
		cueZone = in.readByte();
		eventFlags = in.readInt();
		targetMask = in.readInt();
		for (int i = 0; i < 2; i++) {
			scores[i] = in.readInt();
			pots[i] = in.readInt();
		}
		for (int i = 0; i < 17; i++) {
			potted[i] = in.readBoolean();
			ballX[i] = in.readInt();
			ballY[i] = in.readInt();
		}
		for (int i = 0; i < 3; i++) {
			skills[i] = in.readByte();
			training[i] = in.readShort();
		}
		credits = in.readInt();
	}
}
