package unnamed;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Sound tracks 1..23, each in one or more variants (/sT_V.wav), and the looping music
 * (/music.wav), held as bytes. Every play makes a new Player, because MicroEmulator closes a
 * player once it stops; one effect sounds at a time, beside the music.
 */
public final class SoundPlayer {

	/** Names for the debug sound test (code 13), by track. */
	public static final String[] trackNames = { "", "click", "pot", "ball", "cushion", "track 5", "track 6", "track 7",
			"track 8", "cue", "frame to nil", "track 11", "track 12", "track 13", "track 14", "track 15", "track 16", "bonus",
			"frame won", "match won", "foul", "track 21", "near miss", "league won" };
	/**
	 * Variants of each track, as the callers pass them: ball (3) and cue (9) hits in three
	 * strengths, cushion (4) in two, the foul (20) in two, the pots (1, 2) queued with 1.
	 */
	private static final byte[] VARIANTS = { 0, 2, 2, 3, 2, 1, 1, 1, 1, 3, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 2, 1, 1, 1 };
	private static byte[][][] sounds = new byte[24][][];
	private static byte[] music;
	private static Player effect;
	private static Player musicPlayer;
	/** The set loaded last, 1 menu or 2 game sounds; resume loads it again after releaseAll. */
	private static int loaded;

	/**
	 * Frees what the last set held before another is loaded.
	 */
	public static void init() {
		releaseAll();
	}

	/**
	 * The menus need the music and the click of track 1.
	 */
	public static void loadMenuSounds() {
		loaded = 1;
		music = TextRenderer.read("/music.wav");
		load(1);
	}

	public static void loadGameSounds() {
		loaded = 2;
		music = TextRenderer.read("/music.wav");
		for (int track = 1; track < VARIANTS.length; track++) {
			load(track);
		}
	}

	private static void load(int track) {
		sounds[track] = new byte[VARIANTS[track]][];
		for (int v = 0; v < VARIANTS[track]; v++) {
			sounds[track][v] = TextRenderer.read(new StringBuffer().append("/s").append(track).append('_').append(v).append(".wav").toString());
		}
	}

	/**
	 * Starts the music looping, unless it already plays.
	 */
	public static void playMusic() {
		if (musicPlayer == null && music != null) {
			musicPlayer = start(music, -1);
		}
	}

	/**
	 * A track not in the loaded set plays nothing. A variant past the track's last plays the last:
	 * queued sounds pass their priority as the variant.
	 */
	public static void play(int track, int variant) {
		byte[][] variants = sounds[track];
		if (variants == null) {
			return;
		}
		if (effect != null) {
			effect.close();
		}
		effect = start(variants[Math.min(variant, variants.length - 1)], 1);
	}

	// null when the device cannot play (MicroEmulator throws without a sound line)
	private static Player start(byte[] data, int loops) {
		try {
			Player player = Manager.createPlayer(new ByteArrayInputStream(data), "audio/x-wav");
			if (loops != 1) {
				player.setLoopCount(loops);
			}
			player.start();
			return player;
		} catch (Exception e) {
			return null;
		}
	}

	public static void stopAll() {
		if (effect != null) {
			effect.close();
			effect = null;
		}
		if (musicPlayer != null) {
			musicPlayer.close();
			musicPlayer = null;
		}
	}

	/**
	 * Stops and drops every sound; the set stays named so that resume can load it again.
	 */
	public static void releaseAll() {
		stopAll();
		sounds = new byte[24][][];
		music = null;
	}

	/**
	 * True while the music plays.
	 */
	public static boolean isPlaying() {
		return musicPlayer != null;
	}

	/**
	 * Back from the background: loads the released set again, and in the menus starts the music
	 * (PoolCanvas.playMusic checks the sound option).
	 */
	public static void resume() {
		if (music == null && loaded == 1) {
			loadMenuSounds();
		} else if (music == null && loaded == 2) {
			loadGameSounds();
		}
		if (PoolCanvas.mode == 0) {
			PoolCanvas.playMusic();
		}
	}

	/**
	 * Sounds are their tracks: hits of one track in other strengths (variants) are the same sound.
	 */
	public static boolean sameSound(int a, int b) {
		return a == b;
	}
}
