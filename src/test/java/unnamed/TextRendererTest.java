/*
 * Checks the text table and the sound player from outside. Every language must fill a set of ids
 * and keep the placeholder order its formatted texts expect, formatting must substitute numbers,
 * text ids and strings, wrapped lines must fit a measured width, and sound calls must run to the
 * end. TextRenderer keeps static state: loadTexts picks the language that later getText and format
 * calls read, so each test loads one first. The wrap test also installs a device and screen size
 * before measuring.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.junit.Test;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEFontManager;

public class TextRendererTest {

	/** Ids the code shows, as ranges from, to (inclusive). */
	private static final int[] USED = { 0, 0, 3, 3, 5, 7, 9, 9, 11, 12, 15, 15, 18, 19, 21, 21, 23, 23, 30, 30, 44, 44, 47, 49,
			117, 120, 122, 129, 133, 154, 156, 157, 163, 163, 166, 168, 187, 187, 189, 189, 191, 207, 210, 210, 212, 220, 222, 227,
			229, 238, 240, 243, 245, 245, 247, 247, 249, 249, 282, 287, 289, 303, 325, 326, 328, 329, 337, 340, 353, 354, 368, 370,
			372, 376 };
	/** Formatted texts and the placeholders the code fills them with. */
	private static final Object[] FORMATS = { new Integer(133), "%n%n", new Integer(339), "%n", new Integer(373), "%n",
			new Integer(187), "%t", new Integer(207), "%t", new Integer(242), "%t", new Integer(247), "%t", new Integer(249), "%t",
			new Integer(289), "%t", new Integer(213), "%t", new Integer(233), "%t", new Integer(328), "%t", new Integer(329), "%t",
			new Integer(353), "%t", new Integer(192), "%s", new Integer(193), "%s", new Integer(219), "%s", new Integer(237), "%s",
			new Integer(240), "%s", new Integer(241), "%s" };

	/**
	 * Collects each '%' with the character after it, so "Frame %n of %n" gives "%n%n"; a '%' at
	 * the very end adds just "%".
	 */
	private static String placeholders(String text) {
		StringBuffer found = new StringBuffer();
		for (int i = text.indexOf('%'); i >= 0; i = text.indexOf('%', i + 1)) {
			found.append(text.substring(i, Math.min(i + 2, text.length())));
		}
		return found.toString();
	}

	@Test
	public void everyLanguageHasEveryUsedTextWithItsPlaceholders() {
		// Languages 0 to 4 are each loaded in turn, and every check below reads the language just
		// loaded.
		for (int language = 0; language < 5; language++) {
			TextRenderer.loadTexts(language);
			for (int r = 0; r < USED.length; r += 2) {
				for (int id = USED[r]; id <= USED[r + 1]; id++) {
					assertTrue("language " + language + " id " + id, TextRenderer.getText(id).length() > 0);
				}
			}
			// Odd ids from 54 (face 0) to 114 (face 30) must be filled as well.
			for (int face = 0; face < 31; face++) {
				assertTrue(TextRenderer.getText(53 + face * 2 + 1).length() > 0);
			}
			for (int i = 0; i < FORMATS.length; i += 2) {
				int id = ((Integer) FORMATS[i]).intValue();
				assertEquals("language " + language + " id " + id, FORMATS[i + 1], placeholders(TextRenderer.getText(id)));
			}
			// Id 371 must stay empty in every language, unlike the ids in USED.
			assertEquals("", TextRenderer.getText(371));
		}
	}

	@Test
	public void formatsFillNumbersTextIdsAndStrings() {
		TextRenderer.loadTexts(0);
		assertEquals("Frame 2 of 3", TextRenderer.formatNumbers(133, new int[] { 2, 3 }));
		assertEquals("You are on reds.", TextRenderer.formatNumbers(213, new int[] { 214 }));
		assertEquals("Foul! The black was potted.", TextRenderer.formatNumbers(233, new int[] { 227 }));
		// The inner call fills text 219 with the name, and its result becomes the string argument
		// of text 233.
		assertEquals("Foul! Ann potted the cue ball.",
				TextRenderer.formatStrings(233, new String[] { TextRenderer.formatStrings(219, new String[] { "Ann" }) }));
		assertEquals("Achievement unlocked: Jackpot", TextRenderer.formatNumbers(289, new int[] { 297 }));
		assertTrue(TextRenderer.getText(163).indexOf('\n') > 0);
		TextRenderer.loadTexts(3);
		assertEquals("Neue Medaille: Gold!", TextRenderer.formatNumbers(247, new int[] { 127 }));
		TextRenderer.loadTexts(1);
		assertEquals("Boule 9", TextRenderer.getText(122));
	}

	@Test
	public void wrapKeepsLinesInsideTheWidthAndScrollStopsAtTheEnds() {
		final J2SEFontManager fonts = new J2SEFontManager();
		// The proxy hands back the J2SE font manager for getFontManager and null for every other
		// device call, which gives stringWidth real font metrics.
		DeviceFactory.setDevice((Device) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { Device.class },
				new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] args) {
						return method.getName().equals("getFontManager") ? fonts : null;
					}
				}));
		TextRenderer.setScreenSize(176, 220);
		TextRenderer.loadTexts(0);
		String help = TextRenderer.getText(196);
		String[] lines = TextRenderer.wrap(help, 100);
		StringBuffer joined = new StringBuffer();
		for (int i = 0; i < lines.length; i++) {
			assertTrue(lines[i], TextRenderer.stringWidth(lines[i]) <= 100);
			joined.append(i > 0 ? " " : "").append(lines[i]);
		}
		// Rejoining with single spaces must rebuild the help text exactly, so each break may
		// remove only one space.
		assertEquals(help, joined.toString());
		// The empty line between the two newlines is kept, giving three lines.
		assertEquals(3, TextRenderer.wrap("a\n\nb", 100).length);
		// A single word wider than the limit is still split, and its first piece must fit in 40.
		String[] word = TextRenderer.wrap("WWWWWWWWWWWWWWWWWWWWWWWWWWWWWW", 40);
		assertTrue(word.length > 1);
		assertTrue(TextRenderer.stringWidth(word[0]) <= 40);
		assertEquals(1, TextRenderer.wrap("", 40).length);
		assertEquals(lines.length, TextRenderer.wrapText(help, 100, 2));
	}

	@Test
	public void soundsLoadAndPlaySilentlyWithoutASoundLine() {
		SoundPlayer.init();
		SoundPlayer.loadGameSounds();
		// Tracks 1 to 23 with variants 0 to 3 are played; the test passes if no call throws and
		// nothing is left playing after stopAll.
		for (int track = 1; track < 24; track++) {
			for (int variant = 0; variant < 4; variant++) {
				SoundPlayer.play(track, variant);
			}
		}
		SoundPlayer.playMusic();
		SoundPlayer.stopAll();
		assertTrue(!SoundPlayer.isPlaying());
		assertTrue(SoundPlayer.sameSound(20, 20));
		SoundPlayer.releaseAll();
	}
}
