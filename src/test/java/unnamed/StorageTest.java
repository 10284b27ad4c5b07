/*
 * Tests saving and loading the game's persistent state through RMS, backed by a fresh in-memory
 * record store for each test. Settings, Profile, SaveData, League and FlagSet hold that state in
 * statics. Storage.save writes them and Storage.load reads them back, and a load from an empty
 * store gives the first-start values that assertFirstStart checks. Other tests cover medal rules,
 * league rounds, skill training, data reset, and how a save made during the lag is marked.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.util.MemoryRecordStoreManager;

public class StorageTest {

	/** RMS needs MicroEmulator's record store manager: a fresh one in memory for each test. */
	@Before
	public void emptyStore() {
		// A new store each test, so a record saved in one test is never seen by the next.
		final MemoryRecordStoreManager rms = new MemoryRecordStoreManager();
		// The proxy returns that store for getRecordStoreManager and null for any other
		// MicroEmulator call.
		MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { MicroEmulator.class },
				new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] args) {
						return method.getName().equals("getRecordStoreManager") ? rms : null;
					}
				}));
		// Loading from the empty store fills every holder with first-start values.
		Storage.load();
	}

	private static void assertFirstStart() {
		assertTrue(Settings.soundOn && Settings.aimAssist && Settings.hintsOn && Settings.hints[10]);
		assertFalse(Settings.leagueActive);
		assertEquals("Player", Profile.displayName);
		assertFalse(Profile.isOnline());
		// Challenge 0 starts open with no medal (-1); challenges 1 and 12 start locked (-2).
		assertEquals(-1, Profile.getChallengeMedal(0));
		assertEquals(-2, Profile.getChallengeMedal(1));
		assertEquals(-2, Profile.getChallengeMedal(12));
		assertEquals(-1, Profile.getSurvivalMedal());
		assertEquals(0, SaveData.credits);
		assertEquals(75, SaveData.skills[0]);
		assertEquals(0, League.round());
		// Player 31 is the user, in the first slot of the first match.
		assertEquals(31, League.getResult(0, 0).players[0]);
		for (int i = 0; i < 14; i++) {
			assertFalse(FlagSet.isFlagSet(i));
		}
	}

	@Test
	public void firstLoadGivesFirstStartValues() {
		assertFirstStart();
	}

	@Test
	public void saveAndLoadRoundTrip() {
		Settings.soundOn = false;
		Settings.language = 3;
		Settings.hints[4] = false;
		Settings.leagueActive = true;
		Profile.displayName = "Zoë";
		Profile.loggedIn = true;
		// Every holder is moved off its first-start value, including a display name with a
		// non-ASCII letter.
		Profile.setChallengeMedal(7, 1);
		// Exactly the first survival target earns medal 0.
		Profile.setSurvivalScore(ChallengeData.survivalTargets[0]);
		Profile.setWaitingScore(3, 1, 1234);
		// The user wins the first match 1-0, so finishRound moves to round 1; the opponent drawn
		// there is kept to compare after the load.
		League.setResult(0, 0, new MatchResult((byte) 31, League.getResult(0, 0).players[1], (byte) 1, (byte) 0));
		League.finishRound();
		int opponent = League.getResult(1, 0).players[1];
		SaveData.clear();
		SaveData.mode = 124;
		SaveData.eventFlags = 0x8040000;
		SaveData.potted[16] = true;
		SaveData.ballX[3] = -10125;
		SaveData.ballY[15] = 20647;
		SaveData.scores[1] = 550;
		SaveData.credits = 300;
		FlagSet.setFlag(13);
		Storage.save();

		// scramble memory, then read the record back
		Settings.reset();
		// language is set by hand after the reset, so 3 can only come back from the record.
		Settings.language = 0;
		Profile.reset();
		SaveData.reset();
		League.clear();
		Storage.load();

		assertFalse(Settings.soundOn);
		assertEquals(3, Settings.language);
		assertFalse(Settings.hints[4]);
		assertTrue(Settings.hints[5]);
		assertTrue(Settings.leagueActive);
		assertEquals("Zoë", Profile.displayName);
		// loggedIn is stored, so isOnline is true after the load.
		assertTrue(Profile.isOnline());
		assertEquals(1, Profile.getChallengeMedal(7));
		assertEquals(0, Profile.getSurvivalMedal());
		assertTrue(Profile.waiting[3]);
		assertEquals(1234, Profile.waitingScores[3]);
		assertEquals(124, SaveData.mode);
		assertEquals(0x8040000, SaveData.eventFlags);
		assertTrue(SaveData.potted[16]);
		assertFalse(SaveData.potted[15]);
		assertEquals(-10125, SaveData.ballX[3]);
		assertEquals(20647, SaveData.ballY[15]);
		assertEquals(550, SaveData.scores[1]);
		assertEquals(300, SaveData.credits);
		assertEquals(1, League.round());
		assertEquals(opponent, League.getResult(1, 0).players[1]);
		// A match not yet played loads with score -1.
		assertEquals(-1, League.getResult(1, 0).scores[0]);
		assertTrue(FlagSet.isFlagSet(13));
		assertFalse(FlagSet.isFlagSet(12));
	}

	@Test
	public void medalsFollowTheTargetsAndAreNeverLost() {
		int[] t = ChallengeData.survivalTargets;
		// One below target 0 gives no medal, target 1 gives medal 1, and a later score of 0 does
		// not take it away.
		Profile.setSurvivalScore(t[0] - 1);
		assertEquals(-1, Profile.getSurvivalMedal());
		Profile.setSurvivalScore(t[1]);
		assertEquals(1, Profile.getSurvivalMedal());
		Profile.setSurvivalScore(0);
		assertEquals(1, Profile.getSurvivalMedal());
		// getLastTable is 1 after a survival score and 4 after challenge 8's; getScore is the last
		// score set.
		assertEquals(1, Profile.getLastTable());
		assertEquals(0, Profile.getScore());
		Profile.setSurvivalScore(t[2] + 1);
		assertEquals(2, Profile.getSurvivalMedal());

		// an opened challenge holds no medal and climbs by its own targets
		Profile.setChallengeMedal(8, -1);
		Profile.setChallengeScore(8, ChallengeData.targets[8][0] - 1);
		assertEquals(-1, Profile.getChallengeMedal(8));
		Profile.setChallengeScore(8, ChallengeData.targets[8][1] - 1);
		assertEquals(0, Profile.getChallengeMedal(8));
		Profile.setChallengeScore(8, ChallengeData.targets[8][2]);
		assertEquals(2, Profile.getChallengeMedal(8));
		assertEquals(4, Profile.getLastTable());
		assertEquals(-2, Profile.getChallengeMedal(9));
	}

	@Test
	public void finishRoundPlaysTheRoundAndDrawsTheNext() {
		// finishRound plays every other match of the round; each player appears once, and each
		// winner takes frames / 2 + 1 frames, 3 of 5 for example.
		League.setResult(0, 0, new MatchResult((byte) 31, League.getResult(0, 0).players[1], (byte) 1, (byte) 0));
		League.finishRound();
		assertEquals(1, League.round());
		assertEquals(League.frames[1], PoolCanvas.framesInMatch);
		boolean[] seen = new boolean[32];
		for (int i = 0; i < League.matches[0]; i++) {
			MatchResult m = League.getResult(0, i);
			assertFalse(seen[m.players[0]] || seen[m.players[1]]);
			seen[m.players[0]] = seen[m.players[1]] = true;
			assertEquals(League.frames[0] / 2 + 1, Math.max(m.scores[0], m.scores[1]));
		}
		// Round 1's match i pairs the winners of round 0's matches 2i and 2i + 1, in that order.
		for (int i = 0; i < League.matches[1]; i++) {
			MatchResult next = League.getResult(1, i);
			for (int p = 0; p < 2; p++) {
				MatchResult from = League.getResult(0, i * 2 + p);
				assertEquals(from.players[from.scores[0] > from.scores[1] ? 0 : 1], next.players[p]);
			}
		}
		assertEquals(31, League.getResult(1, 0).players[0]);

		// the won round is stored at once, with the saved game at the new match's lag
		League.clear();
		SaveData.clear();
		Storage.load();
		assertEquals(1, League.round());
		assertEquals(31, League.getResult(1, 0).players[0]);
		assertTrue((SaveData.eventFlags & 0x8000000) != 0);
		assertTrue(SaveData.potted[3]);

		// a lost match leaves the round as it is
		League.setResult(1, 0, new MatchResult((byte) 31, League.getResult(1, 0).players[1], (byte) 0, (byte) 1));
		League.finishRound();
		assertEquals(1, League.round());
	}

	@Test
	public void winningTheFinalMarksTheGameWon() {
		// A bare entry as current event, to see when the won flag 0x200000 appears.
		EventQueue.setCurrent(new QueueEntry(2));
		for (int r = 0; r < 5; r++) {
			MatchResult m = League.getResult(r, 0);
			// The user wins each of the five rounds by frames / 2 + 1 to 0; only the fifth sets
			// the flag, and the round index stops at 4.
			League.setResult(r, 0, new MatchResult((byte) 31, m.players[1], (byte) (League.frames[r] / 2 + 1), (byte) 0));
			assertEquals(0, EventQueue.peekCurrent().flags & 0x200000);
			League.finishRound();
		}
		assertEquals(4, League.round());
		assertTrue((EventQueue.peekCurrent().flags & 0x200000) != 0);
	}

	@Test
	public void trainSkillGainsPointsAndStopsAt100() {
		SaveData.skills[1] = 99;
		// 499 points do not raise the skill from 99, but one more does; at 100, training returns
		// false and changes nothing.
		assertFalse(SaveData.trainSkill(1, 499));
		assertTrue(SaveData.trainSkill(1, 1));
		assertEquals(100, SaveData.skills[1]);
		assertFalse(SaveData.trainSkill(1, 100000));
		assertEquals(100, SaveData.skills[1]);
	}

	@Test
	public void resetDataRestoresAndStoresFirstStartValues() {
		Settings.hintsOn = false;
		Settings.hints[10] = false;
		Profile.displayName = "X";
		Profile.setChallengeMedal(5, 2);
		SaveData.credits = 100;
		SaveData.skills[0] = 100;
		// unlockAll sets flag 0 and opens challenge 12, so the reset is seen to undo both.
		Storage.unlockAll();
		assertTrue(FlagSet.isFlagSet(0));
		assertEquals(-1, Profile.getChallengeMedal(12));
		// resetData restores first-start values in memory and also stores them, as the load after
		// it shows.
		Storage.resetData();
		assertFirstStart();
		Storage.load();
		assertFirstStart();
	}

	/** loadSavedGame restarts the match from the lag only when the save carries the lag's bit. */
	@Test
	public void aSaveDuringTheLagIsMarkedAsTheLag() {
		Ball[] balls = new Ball[17];
		for (int i = 0; i < 17; i++) {
			balls[i] = new Ball(0);
		}
		Counter[] counters = { new Counter(5, true), new Counter(5, true) };
		EventQueue.setCurrent(EventQueue.createLeagueGame(124));
		EventQueue.peekCurrent().nextPhase();
		EventQueue.peekCurrent().setNext(EventQueue.createMatch(31, 5, 1));
		EventQueue.getMatch().nextPhase();
		EventQueue.getMatch().setNext(EventQueue.createLag());
		// startTurn puts a turn below the lag; a save then adds the lag's bit to eventFlags.
		EventQueue.startTurn(0);
		SaveData.save(balls, 0, counters, counters, 2, EventQueue.getTurn(), 0, 124);
		assertTrue((SaveData.eventFlags & 0x8000000) != 0);
		// the frame replaces the lag: its turns are saved as they are
		EventQueue.getMatch().setNext(EventQueue.createFrame(0));
		EventQueue.getFrame().setNext(EventQueue.createTurn(0));
		SaveData.save(balls, 0, counters, counters, 2, EventQueue.getTurn(), 0, 124);
		// Once the frame replaces the lag, the saved flags equal the turn's flags, with nothing
		// added.
		assertEquals(EventQueue.getTurn().flags, SaveData.eventFlags);
	}
}
