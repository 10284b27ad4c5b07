/*
 * Exercises the static event log and event chain through their public calls. Shot entries
 * (contacts, cushion hits, pots) are appended with a time and then queried by the rule helpers.
 * Game, match, lag, frame and turn entries are linked with setNext and advanced with nextPhase,
 * finish and close, and getPlayingEvent is checked as entries open and close. setUp reinitialises
 * EventQueue and the PoolCanvas statics the queries read, so no test sees another's entries.
 */
package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Method;
import org.junit.Before;
import org.junit.Test;

/**
 * The shot log the rule judges read, and the chain of game events PoolCanvas.updateEvent runs.
 */
public class EventQueueTest {
	/**
	 * One position shared by every logged event; none of the assertions here depend on where an
	 * event happened.
	 */
	private static final Position AT = new Position(0, 0, 0);

	@Before
	public void setUp() {
		// The log lives in statics, so it is reset before each test; otherwise earlier entries
		// would shift the indices that findPot and getEntry return.
		EventQueue.initialize();
		// 0xfe has bits 1 to 7 set, so ball 3 counts as a target and ball 9 does not, which the
		// tests below rely on.
		PoolCanvas.targetMask = 0xfe;
		PoolCanvas.scoreCounters = new Counter[] { new Counter(5, true), new Counter(5, true) };
	}

	@Test
	public void potAfterLegalContactAndCushion() {
		// A legal shot in time order: cue ball 0 touches ball 3 at 100, ball 3 hits cushion 1 at
		// 200, and it drops into pocket 0 at 300; the cushion hit is entry 1.
		EventQueue.addContact(0, 3, 100, AT);
		EventQueue.addCushionHit(1, 3, 200, AT);
		EventQueue.addPot(0, 3, 300, AT);
		assertFalse(EventQueue.hasWrongFirstHit());
		assertFalse(EventQueue.hasNoContact());
		assertEquals(1, EventQueue.countCushionHits());
		assertEquals(1 << 3, EventQueue.getPottedMask());
		assertEquals(1, EventQueue.countPots());
		assertEquals(1, EventQueue.countTargetPots());
		// -1 is the not-found result, since the only pot is of a target ball.
		assertEquals(-1, EventQueue.findNonTargetPot(0, 3));
		int pot = EventQueue.findPot(0, 3);
		assertEquals(300, EventQueue.getEntry(pot).getTime());
		// cushion 1 counts for pocket 0 (POCKET_CUSHIONS[0]): pot and cushion hit get bit 1
		assertTrue(EventQueue.getEntry(pot).isDoublePot());
		assertTrue(EventQueue.getEntry(1).isDoublePot());
		// findFirstHit returns an entry index, here the first contact, and that entry's ball is
		// the one touched.
		assertEquals(3, EventQueue.getEntry(EventQueue.findFirstHit(0, 0, 256)).getBall());
	}

	@Test
	public void cushionOfAnotherPocketIsDropped() {
		EventQueue.addContact(0, 3, 100, AT);
		// Cushion 4 does not count for pocket 0, so once the pot is logged the cushion hit is no
		// longer counted and the pot is not marked double.
		EventQueue.addCushionHit(4, 3, 200, AT);
		EventQueue.addPot(0, 3, 300, AT);
		assertEquals(0, EventQueue.countCushionHits());
		assertFalse(EventQueue.getEntry(EventQueue.findPot(0, 3)).isDoublePot());
	}

	@Test
	public void wrongFirstHitAndIllegalPot() {
		// With an empty log there is no contact, and so no first hit to be wrong.
		assertTrue(EventQueue.hasNoContact());
		assertFalse(EventQueue.hasWrongFirstHit());
		EventQueue.addContact(0, 9, 100, AT);
		// The first contact is with ball 9, outside the target mask, so the shot has a wrong first
		// hit even though ball 9 then touches target ball 3.
		EventQueue.addContact(9, 3, 150, AT);
		assertTrue(EventQueue.hasWrongFirstHit());
		assertEquals(0, EventQueue.findIndex(448, 0, 0));
		EventQueue.addPot(2, 9, 300, AT);
		// The pot of ball 9 is entry 2, after the two contacts; it counts as a pot but not as a
		// target pot.
		assertEquals(2, EventQueue.findNonTargetPot(0, 9));
		assertEquals(1, EventQueue.countPots());
		assertEquals(0, EventQueue.countTargetPots());
		assertEquals(0, EventQueue.countCushionHits());
	}

	@Test
	public void gameChainPlaysAtTheDeepestOpenEvent() {
		// Creating the quick game also sets PoolCanvas.humanPlayers, which is read back as 1.
		EventQueue.setCurrent(EventQueue.createQuickGame(1, 124));
		QueueEntry game = EventQueue.peekCurrent();
		assertEquals(1, EventQueue.getGameType());
		assertEquals(124, EventQueue.getGameMode());
		assertEquals(1, PoolCanvas.humanPlayers);
		// With nothing linked below it, the game itself is the playing event.
		assertSame(game, game.getPlayingEvent());
		assertNull(EventQueue.getTurn());
		game.setNext(EventQueue.createMatch(0, 1, 1));
		// nextPhase moves play into the match given by setNext.
		game.nextPhase();
		QueueEntry match = EventQueue.getMatch();
		assertSame(match, game.getPlayingEvent());
		assertEquals(-1, EventQueue.getMatchWinner());
		// the lag: its turn is pushed below it
		match.setNext(EventQueue.createLag());
		match.nextPhase();
		QueueEntry lag = EventQueue.getLag();
		// startTurn links a turn below the lag, and while that turn runs it is the deepest open
		// event.
		EventQueue.startTurn(0);
		lag.nextPhase();
		assertSame(EventQueue.getTurn(), game.getPlayingEvent());
		assertTrue(EventQueue.isLag());
		EventQueue.setLagDistance(0, 900);
		EventQueue.setLagDistance(1, 400);
		assertEquals(400, EventQueue.getLagDistance(1));
		// Deciding the lag hands play back from its turn to the lag.
		EventQueue.setLagWinner(1);
		assertSame(lag, game.getPlayingEvent());
		// the frame replaces the lag; its breaker is the lag's winner
		match.setNext(EventQueue.createFrame(EventQueue.getLagWinner()));
		// Once the frame takes the lag's place below the match, isLag reports false.
		assertFalse(EventQueue.isLag());
		QueueEntry frame = EventQueue.getFrame();
		frame.setNext(EventQueue.createTurn(EventQueue.getFrameBreaker()));
		// Flag 262144 is set on the turn before the frame opens; with it, isBreak reports true.
		EventQueue.getTurn().addFlag(262144);
		frame.nextPhase();
		QueueEntry turn = EventQueue.getTurn();
		assertTrue(EventQueue.isBreak());
		// The frame's breaker, lag winner player 1, shoots first.
		assertEquals(1, EventQueue.getTurnPlayer());
		// aim, shot, and the turn passes
		turn.nextPhase();
		turn.finish();
		// endTurn marks the finished turn with 0x200000 and leaves it not started; the next
		// startTurn passes play from player 1 to player 0.
		EventQueue.endTurn();
		assertTrue((turn.flags & 0x200000) != 0);
		assertFalse(turn.isStarted());
		turn.finish();
		turn.addFlag(524288);
		EventQueue.startTurn(EventQueue.getTurnPlayer());
		assertEquals(0, EventQueue.getTurnPlayer());
		assertFalse(turn.isEnding());
		// a decided frame takes play back, and once closed the match reads it
		EventQueue.setFrameWinner(1);
		assertSame(frame, game.getPlayingEvent());
		assertEquals(1, EventQueue.getFrameWinner());
		frame.close();
		assertSame(match, game.getPlayingEvent());
		assertEquals(1, EventQueue.getFrameBreaker());
		// The match winner is set before finish and close; afterwards the game plays again and
		// still reports player 0.
		EventQueue.setMatchWinner(0);
		match.finish();
		match.close();
		assertSame(game, game.getPlayingEvent());
		assertEquals(0, EventQueue.getMatchWinner());
	}

	@Test
	public void doneAndLocksStayApartFromRuleBits() {
		QueueEntry e = EventQueue.createTurn(0);
		e.setDone(32);
		e.lock(24576);
		// The raw value pins where done and lock bits sit, so moving either breaks this assertion.
		assertEquals(269484032, e.flags);
		e.addFlag(8192);
		// lock(24576) took both 8192 and 16384; clearFlag does not touch a lock, and unlocking
		// 8192 leaves 16384.
		e.clearFlag(8192);
		assertTrue(e.isLocked(8192));
		e.unlock(8192);
		assertTrue(e.isLocked(16384));
		assertTrue(e.isDone(32));
		// nextPhase clears done marks, while finish keeps them: done 16 survives a second finish.
		e.nextPhase();
		assertFalse(e.isDone(32));
		e.finish();
		e.setDone(16);
		e.finish();
		assertTrue(e.isDone(16));
	}

	/** Black potted on a UK break: only the foul bits go, not the shot event's type and phase. */
	@Test
	public void ukBreakBlackKeepsTheShotEvent() throws Exception {
		PoolCanvas.ballsC = new Ball[17];
		for (int i = 0; i < 17; i++) {
			PoolCanvas.ballsC[i] = new Ball(0);
		}
		// State 6 is where PhysicsTest shows a potted ball ending.
		PoolCanvas.ballsC[8].state = 6;
		PoolCanvas.ballCount = 16;
		PoolCanvas.gameMode = 124;
		PoolCanvas.targetMask = 1610678014;
		EventQueue.setCurrent(EventQueue.createQuickGame(1, 124));
		EventQueue.peekCurrent().setNext(EventQueue.createTurn(0));
		// Flag 262144 makes this turn a break, as in the chain test.
		EventQueue.getTurn().addFlag(262144);
		EventQueue.addContact(0, 1, 10, AT);
		EventQueue.addPot(0, 8, 30, AT);
		// judgeUkEightBall is private and static, so it is reached by reflection and invoked with
		// a null receiver.
		Method judge = PoolCanvas.class.getDeclaredMethod("judgeUkEightBall");
		judge.setAccessible(true);
		judge.invoke(null);
		// The turn entry stays and is not passed: the black counts as potted, and no foul is
		// recorded.
		assertNotNull(EventQueue.getTurn());
		assertTrue(EventQueue.isBlackPotted());
		assertFalse(EventQueue.isFoul());
		assertFalse(EventQueue.isTurnPassed());
	}

	/**
	 * A re-rack sets up a frame in place of the running one: it racks before any turn, in survival
	 * (frames hung from the game) too.
	 */
	@Test
	public void reRackPlaysTheNewFrameFromItsStart() {
		EventQueue.setCurrent(EventQueue.createSurvival());
		QueueEntry game = EventQueue.peekCurrent();
		// Survival hangs the frame directly from the game, so getMatch below yields the game, and
		// setNext on it replaces the running frame.
		game.setNext(EventQueue.createFrame(0));
		game.nextPhase();
		EventQueue.getFrame().setNext(EventQueue.createTurn(0));
		EventQueue.getFrame().nextPhase();
		EventQueue.getTurn().finish();
		// processShotResult's re-rack (UK break, black potted), then handleShotEvent's next turn
		EventQueue.getMatch().setNext(EventQueue.createFrame(0));
		QueueEntry frame = EventQueue.getFrame();
		// After the re-rack, startTurn must leave the new frame as the playing event.
		EventQueue.startTurn(EventQueue.getTurnPlayer());
		assertSame(frame, game.getPlayingEvent());
	}
}
