package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Options kept in the saved record. hints[i] stays true until help message i has been shown.
 */
public final class Settings {

	public static boolean soundOn;
	public static boolean aimAssist;
	public static boolean hintsOn;
	public static boolean[] hints = new boolean[11];
	/** 0 English, 1 French, 2 Italian, 3 German, 4 Spanish. */
	public static int language;
	/** A league is under way, so the menus offer to continue it. */
	public static boolean leagueActive;

	/**
	 * First-start values. The language stays, because its texts are the ones loaded.
	 */
	static void reset() {
		soundOn = true;
		aimAssist = true;
		hintsOn = true;
		for (int i = 0; i < 11; i++) {
			hints[i] = true;
		}
		leagueActive = false;
	}

	static void write(DataOutputStream out) throws IOException {
		out.writeBoolean(soundOn);
		out.writeBoolean(aimAssist);
		out.writeBoolean(hintsOn);
		for (int i = 0; i < 11; i++) {
			out.writeBoolean(hints[i]);
		}
		out.writeByte(language);
		out.writeBoolean(leagueActive);
	}

	static void read(DataInputStream in) throws IOException {
		soundOn = in.readBoolean();
		aimAssist = in.readBoolean();
		hintsOn = in.readBoolean();
		for (int i = 0; i < 11; i++) {
			hints[i] = in.readBoolean();
		}
		language = in.readByte();
		leagueActive = in.readBoolean();
	}
}
