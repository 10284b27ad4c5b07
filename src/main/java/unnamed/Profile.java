package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The user's name, login, medals and scores.
 * Medals (getChallengeMedal, getSurvivalMedal): -2 locked, -1 no medal, 0 bronze, 1 silver,
 * 2 gold (text 125 + medal). Medal m needs a score of ChallengeData.targets[c][m]
 * (survivalTargets[m]) and is never lost. The game opens a challenge by setting it to -1, so an
 * open challenge aims at targets[c][medal + 1]; at first start challenge 0 is open, the others
 * locked, and survival is -1.
 * Score tables are those of ScoreTable.tableNames: 0 global, 1 survival, 2..8 challenges 6..12.
 */
public final class Profile {

	public static String displayName;
	public static String loginName;
	public static boolean loggedIn;
	private static int[] medals = new int[13];
	private static int survivalMedal;
	/** Best score per table. */
	public static int[] bests = new int[9];
	/** Per table, a score waiting to be sent, and that score. */
	public static boolean[] waiting = new boolean[9];
	public static int[] waitingScores = new int[9];
	private static int lastTable;
	private static int lastScore;

	public static boolean isOnline() {
		return loggedIn;
	}

	public static void save() {
		Storage.save();
	}

	/**
	 * The table of the last challenge or survival score.
	 */
	public static int getLastTable() {
		return lastTable;
	}

	public static int getScore() {
		return lastScore;
	}

	public static int getChallengeMedal(int c) {
		return medals[c];
	}

	public static void setChallengeMedal(int c, int medal) {
		medals[c] = medal;
		Storage.save();
	}

	public static int getSurvivalMedal() {
		return survivalMedal;
	}

	public static void setChallengeScore(int c, int score) {
		medals[c] = medal(ChallengeData.targets[c], score, medals[c]);
		setBest(c - 4, score);
	}

	public static void setSurvivalScore(int score) {
		survivalMedal = medal(ChallengeData.survivalTargets, score, survivalMedal);
		setBest(1, score);
	}

	public static void setChallengeBest(int c, int score) {
		bests[c - 4] = score;
	}

	public static void setSurvivalBest(int score) {
		bests[1] = score;
	}

	public static void setGlobalBest(int score) {
		bests[0] = score;
	}

	public static void setWaitingScore(int table, int pending, int score) {
		waiting[table] = pending != 0;
		waitingScores[table] = score;
	}

	private static int medal(int[] targets, int score, int medal) {
		for (int m = 2; m > medal && m >= 0; m--) {
			if (score >= targets[m]) {
				return m;
			}
		}
		return medal;
	}

	/**
	 * Keeps the score as the last one made and as the table's best, and stores the profile.
	 */
	private static void setBest(int table, int score) {
		lastTable = table;
		lastScore = score;
		if (score > bests[table]) {
			bests[table] = score;
		}
		Storage.save();
	}

	static void reset() {
		displayName = "Player";
		loginName = "Player";
		loggedIn = false;
		for (int i = 0; i < 13; i++) {
			medals[i] = i == 0 ? -1 : -2;
		}
		survivalMedal = -1;
		for (int i = 0; i < 9; i++) {
			bests[i] = 0;
			waiting[i] = false;
			waitingScores[i] = 0;
		}
	}

	/**
	 * Opens every challenge (debug code 0).
	 */
	static void unlockAll() {
		for (int i = 0; i < 13; i++) {
			if (medals[i] == -2) {
				medals[i] = -1;
			}
		}
	}

	static void write(DataOutputStream out) throws IOException {
		out.writeUTF(displayName);
		out.writeUTF(loginName);
		out.writeBoolean(loggedIn);
		for (int i = 0; i < 13; i++) {
			out.writeByte(medals[i]);
		}
		out.writeByte(survivalMedal);
		for (int i = 0; i < 9; i++) {
			out.writeInt(bests[i]);
			out.writeBoolean(waiting[i]);
			out.writeInt(waitingScores[i]);
		}
	}

	static void read(DataInputStream in) throws IOException {
		displayName = in.readUTF();
		loginName = in.readUTF();
		loggedIn = in.readBoolean();
		for (int i = 0; i < 13; i++) {
			medals[i] = in.readByte();
		}
		survivalMedal = in.readByte();
		for (int i = 0; i < 9; i++) {
			bests[i] = in.readInt();
			waiting[i] = in.readBoolean();
			waitingScores[i] = in.readInt();
		}
	}
}
